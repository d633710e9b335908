#!/usr/bin/env bash
# Makes the self-signed key pair of the vendor API stand-in (stubs/standin) for the hosts the code
# names, and a trust store holding its certificate, in the folder given ($1). Kept when present.
set -eu
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:mobileapi.vendor.example,dns:*.mobileapi.vendor.example,dns:app.getsentry.com,dns:*.musicapp.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -keystore "$dir/trust.p12" \
  -storetype PKCS12 -storepass changeit
