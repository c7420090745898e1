#!/bin/sh
# The project's own test network: the library's namespace sgw-phone (10.213.0.1/24) and the gateway
# stand-ins' namespace sgw-gw (10.213.0.2/24), joined by a veth pair, with lo up and a default route
# through the veth in each, so that no search packet leaves them. Needs root and iproute2.
# Usage: stubs/netns.sh up|down   (up does nothing when both are already there)
set -e
case "$1" in
up)
    if ip -n sgw-phone link show sgw-veth0 >/dev/null 2>&1 && ip -n sgw-gw link show sgw-veth1 >/dev/null 2>&1; then
        exit 0
    fi
    "$0" down
    ip netns add sgw-phone
    ip netns add sgw-gw
    ip link add sgw-veth0 netns sgw-phone type veth peer name sgw-veth1 netns sgw-gw
    for side in "sgw-phone sgw-veth0 10.213.0.1" "sgw-gw sgw-veth1 10.213.0.2"; do
        set -- $side
        ip -n "$1" link set lo up
        ip -n "$1" addr add "$3/24" brd + dev "$2"
        ip -n "$1" link set "$2" up
        ip -n "$1" route add default dev "$2"
    done
    ;;
down)
    ip netns del sgw-phone 2>/dev/null || true
    ip netns del sgw-gw 2>/dev/null || true
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
