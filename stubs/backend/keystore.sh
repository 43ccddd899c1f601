#!/bin/bash
# Backend stand-in: makes target/backend.p12, the TLS key and certificate that the stand-in serves and that
# the JVM running the app trusts, naming every host in stubs/backend/hosts. Only when missing or older than hosts.
set -e
cd "$(dirname "$0")/../.."
ks=target/backend.p12
if [ -f "$ks" ] && [ "$ks" -nt stubs/backend/hosts ]; then exit 0; fi
mkdir -p target
rm -f "$ks"
san=$(grep -v '^#' stubs/backend/hosts | tr -s ' \t' '\n\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool=keytool
if [ -n "$1" ] && [ -x "$1/bin/keytool" ]; then keytool="$1/bin/keytool"; fi
"$keytool" -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit -alias backend \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" -ext "SAN=$san" >/dev/null
