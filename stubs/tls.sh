#!/usr/bin/env bash
# Makes the stand-in servers' TLS certificate (for the hosts in stubs/hosts) and a trust store
# holding it, which the test and start runs trust. Run by the build; does nothing when both exist.
set -euo pipefail
out="$1"
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
  -ext SAN=dns:vendor.example,dns:releases.example,dns:assets.example,dns:components.example,dns:accounts.example,dns:ui-host.example \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 -keystore "$out/trust.p12" \
  -storepass changeit >/dev/null 2>&1
