/*
 * Keeps the client's favourite songs in memory, keyed by URI, and mirrors them to a JSON file
 * under the game directory. The file is read lazily on the first call to any public method. Every
 * toggle rewrites the whole file. A LinkedHashMap keeps entries in the order they were first
 * added, so both the saved file and getAll() follow that order.
 */
package com.drasatix.musicplayer.client;

import com.drasatix.musicplayer.MusicPlayer;
import com.drasatix.musicplayer.client.screen.SongResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class FavouritesManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FAVOURITES_FILE =
            FabricLoader.getInstance().getGameDir().resolve("music_player").resolve("favourites.json");

    /**
     * The key is the song URI, so one URI can appear only once. If the file holds duplicates, the
     * later entry's data replaces the earlier one but keeps the earlier position.
     */
    private static final Map<String, SongResult> FAVOURITES = new LinkedHashMap<>();
    private static boolean loaded = false;

    private static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before reading, so a failed or missing file is never retried and the map
        // starts empty. Because the next save would then overwrite the file, an unreadable file is
        // copied aside first.
        loaded = true;
        if (!Files.exists(FAVOURITES_FILE)) return;
        try {
            String json = Files.readString(FAVOURITES_FILE);
            Type listType = new TypeToken<List<SongResult>>() {}.getType();
            List<SongResult> saved = GSON.fromJson(json, listType);
            if (saved != null) {
                for (SongResult result : saved) {
                    // Null entries and entries without a URI are dropped, since the URI is the map
                    // key.
                    if (result != null && result.uri() != null) {
                        FAVOURITES.put(result.uri(), result);
                    }
                }
            }
        } catch (Exception e) {
            MusicPlayer.LOGGER.error("Failed to load favourites, keeping a backup copy: " + e);
            backUpUnreadableFile();
        }
    }

    private static void backUpUnreadableFile() {
        try {
            Files.copy(FAVOURITES_FILE,
                    FAVOURITES_FILE.resolveSibling("favourites.json.bak"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Could not back up favourites file: " + e.getMessage());
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FAVOURITES_FILE.getParent());
            String json = GSON.toJson(new ArrayList<>(FAVOURITES.values()));
            // The JSON is written to a temp file and then moved over the real one, so a crash
            // mid-write cannot leave a truncated favourites file. An atomic move is tried first,
            // with a plain replacing move as the fallback.
            Path temp = FAVOURITES_FILE.resolveSibling("favourites.json.tmp");
            Files.writeString(temp, json);
            try {
                Files.move(temp, FAVOURITES_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, FAVOURITES_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to save favourites: " + e.getMessage());
        }
    }

    public static boolean isFavourited(String uri) {
        ensureLoaded();
        return FAVOURITES.containsKey(uri);
    }

    /**
     * Returns the new state: true if the song was added, false if it was removed. Each call saves
     * the file immediately.
     */
    public static boolean toggle(SongResult result) {
        ensureLoaded();
        boolean nowFavourited;
        if (FAVOURITES.containsKey(result.uri())) {
            FAVOURITES.remove(result.uri());
            nowFavourited = false;
        } else {
            FAVOURITES.put(result.uri(), result);
            nowFavourited = true;
        }
        save();
        return nowFavourited;
    }

    public static List<SongResult> getAll() {
        ensureLoaded();
        // Returns a copy, so callers cannot change the stored favourites.
        return new ArrayList<>(FAVOURITES.values());
    }
}
