# Application run by the module at start.
print("Coordinator ready")
