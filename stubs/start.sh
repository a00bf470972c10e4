#!/usr/bin/env bash
# Starts the program on this machine: the AMQP broker (stubs/broker.sh, stopped again on exit if
# it started it), then the app in Robolectric from its launcher intent through the real
# MassApplication, against the back-end stand-in (stubs/server/stubs/backend, run in-process).
# Once the comms settle it prints what the screen shows and saves target/start-screen.png.
# What the stand-in received is in target/backend-received.jsonl.
set -euo pipefail
cd "$(dirname "$0")/.."
. stubs/broker.sh
mkdir -p target
log=target/start.log
if mvn -q -B test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false -Dstart.print=true > "$log" 2>&1; then
  sed -n '/^=== Screen/,/^Screenshot\|^No screenshot/p' "$log"
else
  tail -40 "$log"
  echo "The start failed; the whole log is in $log" >&2
  exit 1
fi
