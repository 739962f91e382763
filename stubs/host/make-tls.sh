#!/usr/bin/env bash
# Stand-in support: makes the TLS key of the backend stand-in (stubs/host/java/stubs/backend) for
# this machine (localhost, 127.0.0.1) and a trust store holding its certificate, which the test JVM
# gets as javax.net.ssl.trustStore (pom.xml). Run by Maven in generate-test-resources.
# Usage: make-tls.sh <keytool> <output dir>
set -euo pipefail
keytool=$1 dir=$2
[ -f "$dir/backend.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
"$keytool" -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
  -ext "SAN=dns:localhost,ip:127.0.0.1" -storetype PKCS12 -keystore "$dir/backend.p12" \
  -storepass changeit -keypass changeit
"$keytool" -exportcert -alias backend -keystore "$dir/backend.p12" -storepass changeit -file "$dir/backend.cer"
"$keytool" -importcert -noprompt -alias backend -file "$dir/backend.cer" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass changeit
