# Sourced by test.sh and start.sh: makes the network namespace $ns (akc, or $AKC_NS) with lo and a
# veth lan0 at 10.77.0.1/24 carrying multicast, removed again when the calling script exits, so
# that UPnP multicast never reaches the machine's real network.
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
