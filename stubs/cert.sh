#!/bin/bash
# Makes the certificate of the creaders.net stand-in (stubs/) at build time, never committed:
# DIR/stub.p12 holds its key, DIR/trust.p12 the certificate that the test JVM trusts.
# Usage: cert.sh DIR
set -eu
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$dir/stub.p12" -storepass stubpass -keypass stubpass -dname "CN=creaders.net" \
  -ext "SAN=dns:news.creaders.net,dns:www.creaders.net,dns:bbs.creaders.net,dns:blog.creaders.net"
keytool -exportcert -rfc -alias stub -keystore "$dir/stub.p12" -storepass stubpass -file "$dir/stub.crt"
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass stubpass
