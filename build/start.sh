#!/usr/bin/env bash
# Starts the app: the Parse server and its database, then MainActivity under Robolectric, where
# StartExample plays the web page with the plugin calls in the given JSON file.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/services.sh
calls=$(realpath "${1:-example/calls.json}")
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -Dcalls="$calls"
