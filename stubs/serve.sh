#!/usr/bin/env bash
# Stand-in for the launcher's server: builds the stand-in applet into the archive that
# www/params.txt names, then serves www/ on loopback with Python's static file server.
# Usage: bash stubs/serve.sh [port]   (default 8000)
set -e
cd "$(dirname "$0")"
classes=$(mktemp -d)
javac -d "$classes" StandInApplet.java
mkdir -p www/java
jar cf www/java/standin.jar -C "$classes" .
rm -rf "$classes"
exec python3 -m http.server --bind 127.0.0.1 --directory www "${1:-8000}"
