#!/usr/bin/env bash
# Stand-in certificate for the outside https hosts the stub server answers (stubs/hosts maps them to
# 127.0.0.1): a self-signed key pair for the server and a truststore holding its certificate, made
# at build time into the folder given (default target/stubserver). Nothing here is committed.
set -euo pipefail
OUT=${1:-target/stubserver}
PASS=stubserver
mkdir -p "$OUT"
SAN=dns:api.weixin.qq.com,dns:api.weibo.com,dns:api.instagram.com,dns:graph.facebook.com,dns:www.facebook.com,dns:m.facebook.com,dns:api.giphy.com
if [ -f "$OUT/stubserver.p12" ] && [ -f "$OUT/truststore.p12" ] && [ "$(cat "$OUT/san" 2>/dev/null)" = "$SAN" ]; then
  exit 0
fi
rm -f "$OUT/stubserver.p12" "$OUT/truststore.p12" "$OUT/stubserver.crt"
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stub server" -ext "SAN=$SAN" \
  -keystore "$OUT/stubserver.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
keytool -exportcert -rfc -alias stubserver -keystore "$OUT/stubserver.p12" -storetype PKCS12 \
  -storepass $PASS -file "$OUT/stubserver.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubserver -file "$OUT/stubserver.crt" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
echo "$SAN" > "$OUT/san"
