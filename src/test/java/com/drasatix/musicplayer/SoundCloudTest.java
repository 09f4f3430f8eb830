/*
 * Tests the search tab and the playback of search results against a local SoundCloud server fed
 * from a catalog file, plus thumbnail loading for result cards. The server starts once before the
 * tests. Each test opens the screen and types a query through search, then checks the screen text,
 * the relayed PlayTrack payload or screenshot pixels.
 */
package com.drasatix.musicplayer;

import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.network.PlayTrackPayload;
import com.mojang.blaze3d.audio.Channel;

import java.io.File;
import java.net.BindException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.soundcloud.SoundCloudServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C2, C3 and the artwork thumbnails, against the SoundCloud stand-in and its catalog. */
class SoundCloudTest {
    @BeforeAll
    static void startSoundCloud() throws Exception {
        try {
            // The catalog path comes from the soundcloud.catalog system property.
            SoundCloudServer.main(new String[] {System.getProperty("soundcloud.catalog")});
        } catch (BindException alreadyRunning) {
            // a stand-in started by hand serves the same catalog
        }
    }

    private static String text() {
        return Game.command("text");
    }

    private static void search(String query) {
        Game.command("use musicplayer:music_player");
        // Focuses the search box so that the type command enters the query.
        Game.command("click 100 68");
        Game.command("type " + query);
    }

    @Test
    void c2SearchListsTheMatchingTracks() {
        search("sweep");
        Game.waitFor(() -> text().contains("| Sine Sweep | Tester    0:10 | SoundCloud |"), 10);
        assertTrue(text().contains("| Square Sweep | Other Artist    0:08 | SoundCloud |"), text());
        assertFalse(text().contains("Drone"), text());
        // The results must still be listed after the window is resized.
        Game.command("resize 520 320");
        assertTrue(text().contains("Sine Sweep"), text());
        Game.command("click 100 68");
        // Deleting the five letters of "sweep" must clear the results.
        Game.command("backspace 5");
        assertFalse(text().contains("Sweep"), text());
        Game.command("type no such song");
        // After 1.5 s, a query with no match must leave no SoundCloud card.
        Game.command("wait 1.5");
        assertFalse(text().contains("SoundCloud"), text());
        // results that come after a switch to another tab stay off it
        Game.command("backspace 12");
        Game.command("type sweep");
        // Switches to the Local Files tab before the results land, so they must not appear there.
        Game.command("click 240 49");
        Game.command("wait 1.5");
        assertFalse(text().contains("SoundCloud"), text());
    }

    @Test
    void c3ClickingAResultPlaysItForEveryone() throws Exception {
        try (Game.Bare listener = new Game.Bare("C3Listener")) {
            search("low drone");
            Game.waitFor(() -> text().contains("| Low Drone |"), 10);
            Game.command("wait 1.1");
            // Captured so the wait below notices a new sound even if one is already playing.
            var before = MusicPlayerAudioManager.getSoundFor(Game.selfId());
            Game.command("click 200 136");
            Game.waitFor(() -> MusicPlayerAudioManager.getSoundFor(Game.selfId()) != before, 10);
            PlayTrackPayload play = listener.next(PlayTrackPayload.class);
            // The relayed URL is the track's page, and the payload carries the DJ's id.
            assertEquals(new PlayTrackPayload("https://soundcloud.com/tester/low-drone", Game.selfId()), play);
            Channel channel = Game.channelOf(Game.selfId());
            Game.waitFor(() -> channel.getSecondsPulled() > 1 && channel.getPeak() > 0.1, 10);
            // Integer division by 1000 means any duration from 12000 to 12999 ms passes.
            assertEquals(12, MusicPlayerAudioManager.getDurationFor(Game.selfId()) / 1000);
        }
    }

    @Test
    void resultsGetTheirArtworkThumbnail() throws Exception {
        search("chime");
        Game.waitFor(() -> text().contains("| Bright Chime |"), 10);
        File png = File.createTempFile("screen", ".png");
        // the card's thumbnail square is dark until the artwork arrives
        Game.waitFor(() -> {
            Game.command("screenshot " + png);
            try {
                // GUI point (62, 136) is read at double scale; the wait ends once its colour
                // differs from the empty square's, and any read error counts as not yet, so
                // polling continues.
                return (ImageIO.read(png).getRGB(2 * 62, 2 * 136) & 0xFFFFFF) != 0x15171C;
            } catch (Exception e) {
                return false;
            }
        }, 10);
    }
}
