#!/usr/bin/env bash
# Starts the program: MainActivity under Robolectric (its host here), with the content server
# stand-in running, and saves a picture of the main screen to target/screens/main.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-deps.sh
mvn -B -q test -Dtest=MainScreenShot -Dsurefire.failIfNoSpecifiedTests=false
ls -l target/screens/main.png
