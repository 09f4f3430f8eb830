/*
 * Turns a song key into a texture id: a key that starts with "local:" is a file path whose
 * embedded cover is read, and any other key is a URL that is downloaded. On the first call for a
 * key, get starts load on a background task, and it returns null until that task has decoded the
 * image. The task then registers the texture on the client thread and puts its id in LOADED.
 * REQUESTED and LOADED are shared by the caller, the background task and the client thread, so
 * both are concurrent collections.
 */
package com.drasatix.musicplayer.client.texture;

import com.drasatix.musicplayer.MusicPlayer;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Song thumbnails as textures: a local file's embedded cover, or a remote artwork URL. Each key is
 * loaded once, in the background; until then, or when there is none, get returns null.
 */
public final class ThumbnailManager {
    private static final String LOCAL_PREFIX = "local:";
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final Map<String, Identifier> LOADED = new ConcurrentHashMap<>();
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private ThumbnailManager() {}

    public static String localKey(String uri) {
        return LOCAL_PREFIX + uri;
    }

    public static Identifier get(String key) {
        Identifier texture = LOADED.get(key);
        // add returns true only for the first caller of a key, so each key is loaded at most once;
        // a key whose load failed or found no image stays in REQUESTED and is not tried again.
        if (texture == null && REQUESTED.add(key)) {
            CompletableFuture.runAsync(() -> load(key));
        }
        return texture;
    }

    private static void load(String key) {
        try {
            byte[] bytes = key.startsWith(LOCAL_PREFIX)
                    ? Mp3ArtworkReader.readEmbeddedArtwork(Path.of(key.substring(LOCAL_PREFIX.length())))
                    : download(key);
            // A missing embedded cover or a non-200 response stops here without an entry, so get
            // keeps returning null for this key.
            if (bytes == null) return;
            NativeImage image = NativeImage.read(bytes);
            // The texture path is a name-based UUID of the key's UTF-8 bytes, so the same key
            // always maps to the same id.
            Identifier id = MusicPlayer.id("thumbnails/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)));
            Minecraft client = Minecraft.getInstance();
            // Registration runs on the client thread, and LOADED is filled only after register, so
            // get never returns an id before its texture exists.
            client.execute(() -> {
                client.getTextureManager().register(id, new DynamicTexture(() -> "musicplayer thumbnail " + key, image));
                LOADED.put(key, id);
            });
        } catch (Exception e) {
            MusicPlayer.LOGGER.warn("Could not load thumbnail " + key + ": " + e);
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 yields null, so the caller treats it like a missing cover.
        return response.statusCode() == 200 ? response.body() : null;
    }
}
