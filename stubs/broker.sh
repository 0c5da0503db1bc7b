#!/usr/bin/env bash
# Stand-in for the app's chat broker: starts the local Debian rabbitmq-server (if it is not running)
# and sets up what the app's rmq_url names: user rabmq_user / YOUR_RMQ_PASSWORD, vhost minni, full rights.
# Idempotent. Run as root (or as the rabbitmq user).
set -euo pipefail
RMQ_USER=rabmq_user
RMQ_PASS=YOUR_RMQ_PASSWORD
RMQ_VHOST=minni

if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
fi
for i in $(seq 1 60); do
  rabbitmqctl -q await_startup >/dev/null 2>&1 && break
  [ "$i" = 60 ] && { echo "rabbitmq-server did not start" >&2; exit 1; }
  sleep 1
done

vhosts=$(rabbitmqctl -q list_vhosts)
if ! grep -qx "$RMQ_VHOST" <<<"$vhosts"; then
  rabbitmqctl -q add_vhost "$RMQ_VHOST"
fi
users=$(rabbitmqctl -q list_users | awk '{print $1}')
if ! grep -qx "$RMQ_USER" <<<"$users"; then
  rabbitmqctl -q add_user "$RMQ_USER" "$RMQ_PASS"
else
  rabbitmqctl -q change_password "$RMQ_USER" "$RMQ_PASS" >/dev/null
fi
rabbitmqctl -q set_permissions -p "$RMQ_VHOST" "$RMQ_USER" ".*" ".*" ".*"
echo "broker ready: amqp://$RMQ_USER:***@127.0.0.1:5672/$RMQ_VHOST"
