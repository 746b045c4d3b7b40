#!/bin/sh
# Runs before each module is programmed.
echo "Fixture ready"
