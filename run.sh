#!/bin/bash
# Starts the game from the built JAD in MicroEmulator's window, with the stand-in server of stubs/ first.
# Extra arguments go to the emulator's JVM, e.g. device properties: ./run.sh -Dkey=value
set -e
cd "$(dirname "$0")"
[ -f target/DCTriangle.jad ] || mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)

java stubs/StubServer.java 0 > target/stub.log 2>&1 &
STUB=$!
trap 'kill $STUB' EXIT
until PORT=$(sed -n 's/^listening //p' target/stub.log | head -1) && [ -n "$PORT" ]; do
    kill -0 $STUB || { cat target/stub.log; exit 1; }
    sleep 0.2
done
echo "stand-in listening on 127.0.0.1:$PORT (log: target/stub.log)"

# a 240x320 screen, as the game lays out for; the MIDlet by class name from the built jar, with the built JAD's properties (a bare JAD path opens the launcher list)
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" "$@" -cp "$CP" org.microemu.app.Main \
    --resizableDevice 240 320 --appclasspath target/DCTriangle.jar DCTriangle --propertiesjad target/DCTriangle.jad
