#!/usr/bin/env bash
# Builds the project and starts the host stand-in with a starter and its arguments, for example:
#   ./run.sh remoteDevHost --port 5990 /path/to/project
# MAIN names another main class (the port-forwarding example). Lines typed on standard input go to the running
# host as external command lines; the end of the input stops it.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
build=$(mvn -q -B -f "$here/pom.xml" -DskipTests package dependency:build-classpath \
  -Dmdep.outputFile="$here/target/classpath.txt" 2>&1) || { echo "$build" >&2; exit 1; }
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" "${MAIN:-com.intellij.idea.MainKt}" "$@"
