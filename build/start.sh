#!/usr/bin/env bash
# Starts the app in Robolectric with the stand-in server running, lets the splash pass and saves
# a screenshot of the main screen to target/screenshots/main.png.
exec bash "$(dirname "$0")/test.sh" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
