#!/usr/bin/env bash
# Builds the client if needed, starts the stand-in game server, then opens the MIDlet in MicroEmulator.
# Usage: ./run.sh [extra MicroEmulator arguments]
set -e
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-8090}
JAR=target/world-client-1.0.0.jar
if [ ! -f "$JAR" ] || [ -n "$(find src stubs/java pom.xml -newer "$JAR" 2>/dev/null | head -1)" ]; then
    mvn -q package -DskipTests
fi
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
# MicroEmulator loads javax.* and its protocols from its own class path only: the stand-ins (stubs/java) go there,
# ahead of MicroEmulator's own classes
(cd target/classes && jar cf ../jsr.jar javax org)
java stubs/server/StandInServer.java "$HTTP_PORT" 7770 7771 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
# HTTP goes through the stand-in as a proxy; the game server's host name resolves to this machine; the device has a
# camera (the stand-in's).
CMD=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" -Djdk.net.hosts.file=stubs/hosts
     -Dsupports.video.capture=true -cp "target/jsr.jar:$(cat target/cp.txt)"
     org.microemu.app.Main "$@" --appclasspath "$JAR" main.CMidlet --propertiesjad src/main/resources/META-INF/MANIFEST.MF)
if [ -z "$DISPLAY" ]; then
    xvfb-run -a -s "-screen 0 800x900x24" "${CMD[@]}"
else
    "${CMD[@]}"
fi
