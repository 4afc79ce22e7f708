#!/usr/bin/env bash
# Builds everything and runs all tests from a clean checkout.
# Artifacts are resolved first, online; the tests then run offline inside a network namespace of
# their own (scripts/netns.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/cling.sh
mvn -B -q test-compile dependency:resolve-plugins
# Surefire resolves its JUnit 4 provider only when tests run: fetch it here.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5

source scripts/netns.sh
ip netns exec "$ns" mvn -B -o test "$@" | grep -v "^\[INFO\] \(Copying\|Compiling\|---\|Recompiling\|$\)"
