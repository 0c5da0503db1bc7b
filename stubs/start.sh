#!/usr/bin/env bash
# The start command: the broker, the stub server (in-process) and the app under Robolectric, its host here.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/broker.sh
mvn -B -Pstart test "$@" | grep -E '^(==|screen:|   sign-up:)|Tests run:|ERROR|FAIL' || true
