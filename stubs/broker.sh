# Sourced: starts Debian's rabbitmq-server on this machine unless one already listens on 5672,
# and stops it when the calling shell exits.
if ! (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
  rabbitmq-server > /tmp/rabbitmq.log 2>&1 &
  trap 'rabbitmqctl stop >/dev/null 2>&1 || true' EXIT
  for _ in $(seq 1 120); do
    (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null && break
    sleep 1
  done
fi
