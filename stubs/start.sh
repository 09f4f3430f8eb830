#!/usr/bin/env bash
# Starts the stand-in host with the mod (after `mvn -B package`):
#   stubs/start.sh soundcloud [CATALOG]              the SoundCloud stand-in on 127.0.0.1:443 (as root)
#   stubs/start.sh server [PORT]                     the dedicated server on 127.0.0.1 (default 25565)
#   stubs/start.sh client NAME [HOST:PORT] [GAMEDIR] a client; standard input is its window
cd "$(dirname "$0")/.."
CP="mod/target/musicplayer.jar:$(cat mod/target/classpath.txt)"
SC=stubs/soundcloud/run
case "$1" in
    soundcloud) exec java -Djavax.net.ssl.keyStore=$SC/server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
        -cp "$CP" standin.soundcloud.SoundCloudServer "${2:-$SC/catalog}" ;;
    server) exec java -javaagent:stubs/target/musicplayer-stubs.jar=SERVER -cp "$CP" net.minecraft.server.Main "${2:-25565}" ;;
    client) exec java -javaagent:stubs/target/musicplayer-stubs.jar=CLIENT -Djdk.net.hosts.file=$SC/hosts \
        -Djavax.net.ssl.trustStore=$SC/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -cp "$CP" \
        net.minecraft.client.main.Main --username "$2" --server "${3:-127.0.0.1:25565}" --gameDir "${4:-run/$2}" ;;
    *) sed -n 2,5p "$0"; exit 2 ;;
esac
