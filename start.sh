#!/usr/bin/env bash
# The start: builds the app, starts MainActivity under Robolectric (the Android host here) and
# plays the Dart side from standard input, one `<channel> <method> [<JSON arguments>]` a line.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath):target/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.cymefen.alisocial.Start
