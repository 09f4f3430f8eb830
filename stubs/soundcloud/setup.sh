#!/usr/bin/env bash
# Makes what the SoundCloud stand-in and its clients need (nothing here is committed):
# a test CA, a server key + certificate for soundcloud.com / *.soundcloud.com / *.sndcdn.com signed by it,
# a trust store (the JDK's CAs plus the test CA), a hosts file and a small catalog of MP3s made with sox + lame.
# Usage: stubs/soundcloud/setup.sh [folder]   (default: stubs/soundcloud/run). Skips what already exists.
set -euo pipefail

DIR="${1:-$(dirname "$0")/run}"
mkdir -p "$DIR/catalog"
DIR="$(cd "$DIR" && pwd)"
PASS=changeit
JAVA_HOME="${JAVA_HOME:-$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')}"
CACERTS="$JAVA_HOME/lib/security/cacerts"

for tool in keytool sox lame; do
    command -v "$tool" >/dev/null || { echo "missing $tool (apt-get install -y sox lame libsox-fmt-mp3)" >&2; exit 1; }
done

if [ ! -f "$DIR/ca.p12" ]; then
    echo "making the test CA"
    keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Music Player Test CA" \
        -ext bc:c -keystore "$DIR/ca.p12" -storetype PKCS12 -storepass "$PASS"
    rm -f "$DIR/ca.pem" "$DIR/server.p12" "$DIR/truststore.p12"
fi
[ -f "$DIR/ca.pem" ] || keytool -exportcert -rfc -alias ca -keystore "$DIR/ca.p12" -storepass "$PASS" -file "$DIR/ca.pem"

if [ ! -f "$DIR/server.p12" ]; then
    echo "making the server certificate"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 825 -dname "CN=soundcloud.com" \
        -keystore "$DIR/server.p12" -storetype PKCS12 -storepass "$PASS"
    keytool -certreq -alias server -keystore "$DIR/server.p12" -storepass "$PASS" -file "$DIR/server.csr"
    keytool -gencert -alias ca -keystore "$DIR/ca.p12" -storepass "$PASS" -infile "$DIR/server.csr" \
        -outfile "$DIR/server.pem" -rfc -validity 825 \
        -ext san=dns:soundcloud.com,dns:*.soundcloud.com,dns:*.sndcdn.com -ext eku=serverAuth
    cat "$DIR/server.pem" "$DIR/ca.pem" > "$DIR/server-chain.pem"
    keytool -importcert -noprompt -alias server -file "$DIR/server-chain.pem" -keystore "$DIR/server.p12" \
        -storepass "$PASS"
    rm -f "$DIR/server.csr" "$DIR/server-chain.pem"
fi

if [ ! -f "$DIR/truststore.p12" ]; then
    echo "making the trust store ($CACERTS + the test CA)"
    out=$(keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
        -destkeystore "$DIR/truststore.p12" -deststoretype PKCS12 -deststorepass "$PASS" 2>&1) || { echo "$out"; exit 1; }
    keytool -importcert -noprompt -alias musicplayer-test-ca -file "$DIR/ca.pem" -keystore "$DIR/truststore.p12" \
        -storepass "$PASS"
fi

echo "127.0.0.1 soundcloud.com www.soundcloud.com m.soundcloud.com api-v2.soundcloud.com cf-media.sndcdn.com i1.sndcdn.com localhost" \
    > "$DIR/hosts"

# name|seconds|sox synth arguments (two generators: left and right channel)
while IFS='|' read -r name seconds synth; do
    out="$DIR/catalog/$name.mp3"
    [ -f "$out" ] && continue
    echo "making $out"
    sox -V1 -n -r 44100 -c 2 -b 16 -t wav - synth "$seconds" $synth | lame --quiet -t --cbr -b 128 - "$out"
done <<'TRACKS'
Tester - Sine Sweep|10|sine 200:2000 sine 200:2000 gain -6
Tester - Low Drone|12|sawtooth 55 sawtooth 55.5 lowpass 400 gain -6
Other Artist - Bright Chime|6|pluck C6 pluck G6 gain -6
Other Artist - Square Sweep|8|square 100:800 square 100:800 gain -15
TRACKS

echo
echo "Start the stand-in (as root, port 443):"
STUBS="$(cd "$(dirname "$0")/.." && pwd)"
GSON="$HOME/.m2/repository/com/google/code/gson/gson/2.13.1/gson-2.13.1.jar"   # the gson version of the root pom
echo "  java -Djavax.net.ssl.keyStore=$DIR/server.p12 -Djavax.net.ssl.keyStorePassword=$PASS \\"
echo "      -cp $STUBS/target/classes:$GSON standin.soundcloud.SoundCloudServer $DIR/catalog"
echo "JVM options for a client:"
echo "  -Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
