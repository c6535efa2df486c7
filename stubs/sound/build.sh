#!/bin/sh
# Builds the sound device stand-in (stubs/sound/SoundDevice.java) into target/sound-stand-in.jar.
# Run from the project folder: sh stubs/sound/build.sh
set -e
out=target/sound-stand-in
rm -rf "$out"
mkdir -p "$out/META-INF/services"
javac -d "$out" stubs/sound/SoundDevice.java
cp stubs/sound/META-INF/services/javax.sound.sampled.spi.MixerProvider "$out/META-INF/services/"
jar --create --file target/sound-stand-in.jar -C "$out" .
echo "target/sound-stand-in.jar"
