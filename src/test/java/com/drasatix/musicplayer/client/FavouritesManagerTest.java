/*
 * Tests that FavouritesManager keeps favourites in music_player/favourites.json under the game
 * directory. One test checks that a toggle survives a simulated restart. The other checks that an
 * unparseable file is kept as favourites.json.bak while the list starts empty. Between steps,
 * freshLoad clears the manager's static loaded flag and FAVOURITES map by reflection, so what
 * follows behaves as after a new game start.
 */
package com.drasatix.musicplayer.client;

import com.drasatix.musicplayer.client.screen.SongResult;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FavouritesManagerTest {
    /**
     * Resolved once, when the class loads, from whatever game directory FabricLoader reports at
     * that moment.
     */
    private static final Path FILE = FabricLoader.getInstance().getGameDir().resolve("music_player").resolve("favourites.json");
    private static final SongResult SONG = new SongResult("Title", "Author", "1:05", "SoundCloud", "https://i1.sndcdn.com/a.jpg", "https://soundcloud.com/a/t");

    /** Forgets what was loaded, as a new game start would. */
    private static void freshLoad() throws Exception {
        Field loaded = FavouritesManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // A null receiver works because both fields are static. The names must match
        // FavouritesManager's fields exactly, or getDeclaredField throws NoSuchFieldException.
        loaded.setBoolean(null, false);
        Field favourites = FavouritesManager.class.getDeclaredField("FAVOURITES");
        favourites.setAccessible(true);
        ((Map<?, ?>) favourites.get(null)).clear();
    }

    /**
     * Runs both before and after each test, so neither a file from an earlier run nor the static
     * state leaks into the next test.
     */
    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(FILE);
        Files.deleteIfExists(FILE.resolveSibling("favourites.json.bak"));
        freshLoad();
    }

    @Test
    void aToggleOutlivesAFreshLoad() throws Exception {
        // toggle returns the new state: true here because the song was added, and false below
        // because it was removed.
        assertTrue(FavouritesManager.toggle(SONG));
        freshLoad();
        assertTrue(FavouritesManager.isFavourited(SONG.uri()));
        // Equality with the original record shows every SongResult field came back from the saved
        // file.
        assertEquals(SONG, FavouritesManager.getAll().get(0));

        assertFalse(FavouritesManager.toggle(SONG));
        freshLoad();
        assertTrue(FavouritesManager.getAll().isEmpty());
    }

    @Test
    void anUnreadableFileIsBackedUpAndTheListStartsEmpty() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A JSON array cut off mid-object, which cannot be parsed.
        Files.writeString(FILE, "[{\"title\": ");
        // The flag was reset, so this first call has to load, and it finds the broken file.
        assertTrue(FavouritesManager.getAll().isEmpty());
        assertEquals("[{\"title\": ", Files.readString(FILE.resolveSibling("favourites.json.bak")));
    }
}
