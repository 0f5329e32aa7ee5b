#!/usr/bin/env bash
# The start: runs the app under Robolectric and reads its input lines from standard input.
#   ./start.sh [googleplay|samsungapps|amazonapps|amplify] [production|development] < lines
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
	com.ixnovik.host.Start "$@"
