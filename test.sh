#!/bin/sh
# One command from a clean checkout: ./test.sh [extra mvn args, e.g. -q or -Dtest=SomeTest]
# Installs Debian's aapt (v1) + framework-res.apk when missing, then builds and runs the Robolectric tests.
set -eu
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi
exec mvn -B clean test "$@"
