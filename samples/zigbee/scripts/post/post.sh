#!/bin/sh
# Runs after each module is programmed.
echo "Label printed"
