#!/bin/bash
# Starts Covery under Robolectric (Start.java) with the stand-in server: page calls typed on
# standard input, one a line; every script the app evaluates in its page is printed.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
bash stubs/server/start.sh
trap 'bash stubs/server/start.sh stop' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stand/trust.p12 -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.quadanex.covery.Start
