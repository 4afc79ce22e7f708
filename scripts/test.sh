#!/usr/bin/env bash
# Builds everything and runs all tests from a clean checkout.
# Artifacts are resolved first, online; the tests then run offline inside a network namespace of
# their own (akc, or $AKC_NS, with lo and a veth lan0 at 10.77.0.1/24), so that UPnP multicast started by the
# tests never reaches the machine's real network.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs/cling/pom.xml install
mvn -B -q test-compile dependency:resolve-plugins
# Surefire resolves its JUnit 4 provider only when tests run: fetch it here.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5

ns=${AKC_NS:-akc}
ip netns del "$ns" 2>/dev/null || true
ip netns del "$ns-lan" 2>/dev/null || true
ip netns add "$ns"
ip netns add "$ns-lan"
trap 'ip netns del "$ns" 2>/dev/null; ip netns del "$ns-lan" 2>/dev/null' EXIT
ip link add lan0 netns "$ns" type veth peer name lan1 netns "$ns-lan"
ip -n "$ns" addr add 10.77.0.1/24 dev lan0
ip -n "$ns" link set lo up
ip -n "$ns" link set lan0 up
ip -n "$ns-lan" link set lan1 up
ip -n "$ns" route add 224.0.0.0/4 dev lan0

ip netns exec "$ns" mvn -B -o test "$@" | grep -v "^\[INFO\] \(Copying\|Compiling\|---\|Recompiling\|$\)"
