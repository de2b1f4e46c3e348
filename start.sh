#!/usr/bin/env bash
# Builds Driver, starts the car stand-in on the emulated Bluetooth air, waits until it is ready,
# then opens the phone (MicroEmulator) with the MIDlet suite jar. Closing the phone ends the car.
set -eu
cd "$(dirname "$0")"
port=${BT_PORT:-8090}
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
bt="-Dbluecove.stack=emulator -Djava.rmi.server.hostname=localhost -Dbluecove.emu.rmiRegistryPort=$port"
rm -f target/car.log
java -cp "target/test-classes:$cp" $bt -Dbluecove.emu.rmiRegistry=true car.Car > >(tee target/car.log) 2>&1 &
car=$!
trap 'kill $car 2>/dev/null' EXIT
until grep -q '^ready' target/car.log 2>/dev/null; do
  kill -0 $car 2>/dev/null || { echo "the car did not start" >&2; exit 1; }
  sleep 0.2
done
java -cp "$cp:target/test-classes" $bt -Dbluecove.emu.rmiRegistryHost=localhost \
  org.microemu.app.Main target/driver-1.1.jar
