#!/bin/bash
# Makes a network namespace of its own that stands for the phone's Wi-Fi LAN (see HOST.md), runs
# the command it is given inside it and deletes it again, exiting with the command's status.
# Inside: loopback up and a veth pair with multicast on, lan0 (10.233.0.1, the phone's Wi-Fi
# address, the first interface the app finds) and lan1 (10.233.0.2 and 10.233.0.3, free for
# receivers on the LAN, such as stubs/airplay), with accept_local=1 and rp_filter=0 so the two
# ends take each other's packets. Nothing in it reaches the machine's own interfaces.
# Needs root (ip netns). Usage: stubs/with-lan.sh bash stubs/with-standins.sh mvn -o -B test -Dtest='*LanTest'
ns=shou-lan-$$
ip netns add "$ns" || exit 1
trap 'ip netns del "$ns"' EXIT
ip netns exec "$ns" sh -e -c '
    ip link set lo up
    ip link add lan0 type veth peer name lan1
    ip addr add 10.233.0.1/24 dev lan0
    ip addr add 10.233.0.2/24 dev lan1
    ip addr add 10.233.0.3/24 dev lan1
    for i in all default lo lan0 lan1; do
        sysctl -q -w net.ipv4.conf.$i.accept_local=1 net.ipv4.conf.$i.rp_filter=0
    done
    ip link set lan0 multicast on up
    ip link set lan1 multicast on up' || exit 1
ip netns exec "$ns" "$@"
