#!/usr/bin/env bash
# Makes the stub servers' TLS key (self-signed, every name of the stubs' hosts file as a SAN) and a trust store that
# holds its certificate. Nothing binary is committed: both land in OUT_DIR at build time.
# usage: stub-keys.sh HOSTS_FILE OUT_DIR
set -euo pipefail
hosts=$1 out=$2
[ "$out/truststore.p12" -nt "$hosts" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/stub.crt" "$out/truststore.p12"
san=$(sed -e 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) printf ",dns:%s", $i}')
keytool -genkeypair -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=stub" -ext "san=ip:127.0.0.1$san" 2>/dev/null
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias stub -rfc -file "$out/stub.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit -alias stub \
  -file "$out/stub.crt" 2>/dev/null
