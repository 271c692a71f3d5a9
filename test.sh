#!/usr/bin/env bash
# README's test command: installs what the build needs (Debian's aapt and framework resources),
# sets up the test host that the relay-stream test reaches (203.0.113.10, serving HTTP on port 80
# in a network namespace of its own, over a veth pair that carries only the two /32 addresses, so the
# rest of 203.0.113.0/24 keeps the default route), builds and runs all tests. Needs root.
set -euo pipefail
cd "$(dirname "$0")"
for tool in aapt unzip ip; do command -v $tool >/dev/null || missing=$tool; done
if [ -n "${missing:-}" ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip iproute2 >/dev/null
fi
host=telnelix-test-host
ip netns del $host 2>/dev/null || true
ip link del telnelix0 2>/dev/null || true
ip netns add $host
ip link add telnelix0 type veth peer name telnelix1 netns $host
ip addr add 203.0.113.1/32 dev telnelix0
ip link set telnelix0 up
ip route add 203.0.113.10/32 dev telnelix0
ip -n $host addr add 203.0.113.10/32 dev telnelix1
ip -n $host link set telnelix1 up
ip -n $host route add 203.0.113.1/32 dev telnelix1
ip netns exec $host python3 -m http.server 80 --bind 203.0.113.10 --directory src/test/resources >/dev/null 2>&1 &
server=$!
trap 'kill $server; ip netns del $host; ip link del telnelix0 2>/dev/null || true' EXIT
mvn -B test "$@"
