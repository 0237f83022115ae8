// Global script: the functions and variables defined here are shared by the scripts of all jobs.
// A new database starts with this script; edit it in the configuration.
