#!/usr/bin/env bash
# The start: builds the app, then runs it on Robolectric under the host in src/test (Start.java), which
# stands in for Android, the device and the user. Usage: bash start.sh [--actions FILE] [FILE...]
# FILEs go into the app's files folder before launch; actions come from FILE, else standard input.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -f "$here/pom.xml" test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile="$here/target/classpath.txt" </dev/null >&2
aar="$here/target/aar-classes"
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Djava.io.tmpdir="$here/target/tmp" \
    -cp "$here/target/test-classes:$here/target/classes:$(cat "$here/target/classpath.txt"):$aar/monitor/classes.jar:$aar/espresso-idling-resource/classes.jar" \
    com.sylarel.tickingclocksounds.Start "$@"
