#!/bin/bash
# Starts the stand-in web server (Stand.java) on 127.0.0.1:443 with its own certificate for the
# hosts named in stubs/hosts, and writes the trust store that the app's JVM is pointed at.
# `stubs/server/start.sh stop` stops it.
set -e
cd "$(dirname "$0")/../.."
out=target/stand
if [ -f $out/pid ]; then kill "$(cat $out/pid)" 2>/dev/null || true; rm -f $out/pid; fi
[ "$1" = stop ] && exit 0
mkdir -p $out
if [ ! -f $out/json.jar ]; then
  mvn -q -B dependency:copy -Dartifact=org.json:json:20240303 -DoutputDirectory=$out
  mv $out/json-20240303.jar $out/json.jar
fi
if [ ! -f $out/trust.p12 ]; then
  san=$(sed "s/^[^ ]* /dns:/" stubs/hosts | paste -sd,)
  keytool -genkeypair -alias stand -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand -ext "SAN=$san" \
    -keystore $out/stand.p12 -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -rfc -alias stand -keystore $out/stand.p12 -storepass standin -file $out/stand.cer
  keytool -importcert -noprompt -alias stand -file $out/stand.cer -keystore $out/trust.p12 -storetype PKCS12 -storepass standin
fi
java -cp $out/json.jar stubs/server/Stand.java stubs/server/data.json $out/stand.p12 standin > $out/log 2>&1 &
echo $! > $out/pid
for i in $(seq 120); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  sleep 0.5
done
cat $out/log; echo "stand-in server did not start" >&2; exit 1
