#!/usr/bin/env bash
# Starts the app as a phone would: its stand-ins in the network namespace (scripts/netns.sh), then
# SplashActivity in Robolectric, driven by the commands in the file given, or on standard input
# (stubs/host/src/main/java/com/pribenix/host/AppConsole.java lists them).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/cling.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test-classpath.txt < /dev/null
source scripts/netns.sh
ip netns exec "$ns" java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    -Dakconnect.tidal.api=http://127.0.0.1:18480/v1/ -Dakconnect.tidal.images=http://127.0.0.1:18480/images/ \
    -Dakc.input="${1:-}" -Dakc.firstRun="${AKC_FIRST_RUN:-false}" \
    -cp "target/test-classes:target/classes:target/test-aar-classes:$(cat target/test-classpath.txt)" \
    org.junit.runner.JUnitCore com.pribenix.host.AppConsole
