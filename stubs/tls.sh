#!/usr/bin/env bash
# Makes what the city server's stand-in (stubs/CityServerStub.kt) needs to answer for the city host
# on this machine only:
#   TARGET_DIR/city.p12       its key and self-signed certificate (CN and SAN DNS:<host>)
#   TARGET_DIR/truststore.p12 the JDK's cacerts plus that certificate, for the tests' JVM
#   TARGET_DIR/hosts          "127.0.0.1 <host>", for the tests' JVM (-Djdk.net.hosts.file)
# <host> is the host of baseUrl in src/main/assets/app-config.json. All passwords are "changeit".
# Usage: stubs/tls.sh TARGET_DIR (called by Maven in generate-test-resources). Does nothing when
# the three files exist and were made for the configured host.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:?usage: stubs/tls.sh TARGET_DIR}
host=$(sed -n 's|.*"baseUrl"[[:space:]]*:[[:space:]]*"[A-Za-z][A-Za-z0-9+.-]*://\([^/:"?#]*\).*|\1|p' \
    "$root/src/main/assets/app-config.json" | head -n 1)
if [ -z "$host" ]; then
    echo "stubs/tls.sh: no baseUrl host in src/main/assets/app-config.json" >&2
    exit 1
fi
hosts_line="127.0.0.1 $host"

if [ -f "$target/city.p12" ] && [ -f "$target/truststore.p12" ] &&
    [ "$(cat "$target/hosts" 2>/dev/null)" = "$hosts_line" ]; then
    exit 0
fi

cacerts=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
mkdir -p "$target"
work=$(mktemp -d "$target/.tls.XXXXXX")
trap 'rm -rf "$work"' EXIT

keytool -genkeypair -noprompt -alias city -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$host" -ext "SAN=DNS:$host" \
    -storetype PKCS12 -keystore "$work/city.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias city -keystore "$work/city.p12" -storepass changeit -file "$work/city.pem"
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
    -destkeystore "$work/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias city -file "$work/city.pem" \
    -keystore "$work/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "$hosts_line" > "$work/hosts"

mv -f "$work/city.p12" "$work/truststore.p12" "$work/hosts" "$target/"
echo "stubs/tls.sh: made city.p12, truststore.p12 and hosts for $host in $target"
