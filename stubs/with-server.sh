#!/bin/bash
# Runs a command with the backend stand-in (stubs/server) listening on 127.0.0.1:443, then stops it.
# Usage: stubs/with-server.sh <command> [args...]   (exit status = the command's)
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
tls=$t/stub-tls
jar=$HOME/.m2/repository/org/json/json/20240303/json-20240303.jar
set -e
[ -f "$jar" ] || mvn -B -q dependency:get -Dartifact=org.json:json:20240303
mkdir -p "$tls" "$t/server-classes"
if [ ! -f "$tls/server.p12" ] || [ ! -f "$tls/truststore.p12" ]; then
	rm -f "$tls/server.p12" "$tls/truststore.p12" "$tls/server.cer"
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.travel-api.example" \
		-ext "SAN=dns:www.travel-api.example,dns:www.tourplans.example,dns:www.travel-app.example,dns:localhost,ip:127.0.0.1" \
		-storetype PKCS12 -keystore "$tls/server.p12" -storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias stub -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.cer"
	keytool -importcert -noprompt -alias stub -file "$tls/server.cer" -storetype PKCS12 -keystore "$tls/truststore.p12" -storepass changeit
fi
javac -nowarn -d "$t/server-classes" -cp "$jar" "$root"/stubs/server/*.java
rm -rf "$t/stub-outbox"
java -cp "$t/server-classes:$jar" Main --port 443 --bind "${STUB_IP:-127.0.0.1}" --keystore "$tls/server.p12" --storepass changeit \
	--seed "$root/stubs/server/seed.json" --outbox "$t/stub-outbox" > "$t/server.log" 2>&1 &
pid=$!
set +e
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
trap 'exit 143' TERM INT
for i in $(seq 60); do
	kill -0 $pid 2>/dev/null || { echo "stub server failed to start:" >&2; cat "$t/server.log" >&2; exit 1; }
	grep -q '^listening' "$t/server.log" && (exec 3<>/dev/tcp/${STUB_IP:-127.0.0.1}/443) 2>/dev/null && break
	[ $i = 60 ] && { echo "stub server did not answer on 127.0.0.1:443 within 30 s" >&2; exit 1; }
	sleep 0.5
done
"$@"
exit $?
