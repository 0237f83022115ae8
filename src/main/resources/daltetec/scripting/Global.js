// Global script: functions defined here are available to every job script.
