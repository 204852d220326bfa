#!/usr/bin/env bash
# The app's start: the stubs/ servers, then MainActivity under Robolectric pointed at them.
#   bash start.sh [privavik://link | route]
# Prints the screen's visible text; the PNG of it lands in app/target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.open="${1:-}"
cat app/target/screen.txt
echo "(screenshot: app/target/screen.png)"
