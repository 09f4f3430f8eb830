/*
 * Drives the mod's client screens end to end by typing commands into the shared Game client. The
 * tests check screen text, screenshot pixels, favourites on disk, the audio manager's state and
 * the Channel that plays each sound. Most tests first reset the local songs folder to one
 * generated WAV with onlySong and open the screen. Playback tests go through playLocal, which
 * returns the DJ's channel once it has pulled audio. Bare listeners, opened in try-with-resources,
 * capture the payloads the server relays to other players.
 */
package com.drasatix.musicplayer;

import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.client.audio.MusicPlayerSound;
import com.drasatix.musicplayer.network.LocalTrackChunkPayload;
import com.drasatix.musicplayer.network.LocalTrackStartPayload;
import com.drasatix.musicplayer.network.PauseStatePayload;
import com.drasatix.musicplayer.network.SeekPositionPayload;
import com.drasatix.musicplayer.network.SyncFileChunkPayload;
import com.drasatix.musicplayer.network.SyncFileStartPayload;
import com.drasatix.musicplayer.network.SyncReplyPayload;
import com.drasatix.musicplayer.network.SyncRequestPayload;
import com.drasatix.musicplayer.network.FileRequestPayload;
import com.mojang.blaze3d.audio.Channel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** C1, C4-C13 on the DJ's client, as a player types them into the stand-in client's window. */
class ClientJobsTest {
    /**
     * The folder the Local Files tab lists, under the game directory.
     */
    private static final Path SONGS = Game.gameDir().resolve("music_player").resolve("local_songs");

    private static String text() {
        return Game.command("text");
    }

    /** Leaves one WAV of the given length in the local songs folder. */
    private static Path onlySong(String name, double seconds) throws Exception {
        // Deletes every file in the folder so the tab shows only the new song, and leaves the
        // directory in place; if the folder does not exist yet, tone creates it.
        if (Files.isDirectory(SONGS)) {
            for (File old : SONGS.toFile().listFiles()) old.delete();
        }
        return Game.tone(SONGS.resolve(name), seconds, 440);
    }

    /** Opens the screen on the Local Files tab and waits for its one song. */
    private static void openLocalTab() {
        Game.command("use musicplayer:music_player");
        Game.command("click 240 49");
        Game.waitFor(() -> text().contains("Local |"), 5);
    }

    /** Plays a fresh local song by clicking its card, and waits for the DJ's own channel to pull it. */
    private static Channel playLocal(double seconds) throws Exception {
        onlySong("song.wav", seconds);
        openLocalTab();
        // The previous sound is captured so the wait below notices a new sound even when one from
        // an earlier test is still playing; the comparison is by reference.
        var before = MusicPlayerAudioManager.getSoundFor(Game.selfId());
        Thread.sleep(1100);
        Game.command("click 200 136");
        Game.waitFor(() -> MusicPlayerAudioManager.getSoundFor(Game.selfId()) != before, 10);
        Channel channel = Game.channelOf(Game.selfId());
        // More than 0.3 s pulled shows the channel is actually being fed audio, not just created.
        Game.waitFor(() -> channel.getSecondsPulled() > 0.3, 5);
        return channel;
    }

    private static int pixel(int guiX, int guiY) throws Exception {
        File png = File.createTempFile("screen", ".png");
        Game.command("screenshot " + png);
        // The screenshot is read at twice the GUI coordinates, so GUI point (46, 90) is pixel (92,
        // 180); the mask drops the alpha byte.
        return ImageIO.read(png).getRGB(guiX * 2, guiY * 2) & 0xFFFFFF;
    }

    @Test
    void c1UsingTheItemOpensTheScreen() throws Exception {
        // The use command answers with a line that ends with the title of the screen it opened.
        assertTrue(Game.command("use musicplayer:music_player").endsWith("screen: Music Player"));
        String text = text();
        assertTrue(text.startsWith("Search | Local Files | Favourites | Search Song"), text);
        // Requires a time display of the form 0:00 / 0:00 somewhere on the screen.
        assertTrue(text.matches(".*\\d:\\d\\d / \\d:\\d\\d.*"), text);
        // the pause icon's left bar and the volume icon, from the mod's textures
        assertEquals(0xFFFFFF, pixel(46, 90));
        assertEquals(0xFFFFFF, pixel(333, 94));
    }

    @Test
    void c4LocalFilesTabListsTheFolder() throws Exception {
        onlySong("one.wav", 3);
        // A non-audio file in the folder must not show up as a card.
        Files.writeString(SONGS.resolve("notes.txt"), "not a song");
        openLocalTab();
        // one.wav is 3 s long, so its card shows 0:03.
        assertTrue(text().contains("0:03 | Local |"), text());
        Game.tone(SONGS.resolve("two.flac.wav"), 2, 220);
        // The wait needs the newly written 2 s file (0:02) to appear next to the first, so this
        // click must make the tab list the folder again.
        Game.command("click 340 72");
        Game.waitFor(() -> text().contains("0:02 | Local |") && text().contains("0:03 | Local |"), 5);
        Files.delete(SONGS.resolve("notes.txt"));
        Game.command("click 140 72");
        assertTrue(Files.isDirectory(SONGS));
        // a scan that ends after a switch to another tab stays off it
        Game.command("click 340 72");
        Game.command("click 100 49");
        // One second gives the scan started above time to end before the text is checked.
        Game.command("wait 1");
        assertFalse(text().contains("Local |"), text());
    }

    @Test
    void c5PlayingALocalFileSendsItToEveryone() throws Exception {
        try (Game.Bare listener = new Game.Bare("C5Listener")) {
            // The DJ moves first, so the channel's status must report the sound at that position.
            Game.command("move 3 64 -2");
            Channel channel = playLocal(4);
            Game.waitFor(() -> channel.getPeak() > 0.2, 3);
            assertTrue(channel.status().contains("at (3.0, 64.0, -2.0)"), channel.status());
            LocalTrackStartPayload start = listener.next(LocalTrackStartPayload.class);
            assertEquals(Game.selfId(), start.playerId());
            // totalBytes equals the file size, so the whole file is sent as it is on disk.
            assertEquals(Files.size(SONGS.resolve("song.wav")), start.totalBytes());
            int received = 0;
            while (received < start.totalBytes()) {
                byte[] data = listener.next(LocalTrackChunkPayload.class, chunk -> chunk.transferId().equals(start.transferId())).data();
                // Every chunk is 8192 bytes except the last, which holds the rest; for example,
                // 20000 bytes come as 8192, 8192 and 3616. Chunks of other transfers are skipped
                // by the filter.
                assertTrue(data.length == 8192 || received + data.length == start.totalBytes());
                received += data.length;
            }
        }
    }

    @Test
    void aLoadedSongStartsOnTheGameThread() throws Exception {
        Path song = onlySong("song.wav", 3);
        CompletableFuture<MusicPlayerSound> whileTheGameThreadIsBusy = new CompletableFuture<>();
        // resolveAndPlay runs on the game thread, which is then held for 1.5 s.
        Game.CLIENT.execute(() -> {
            MusicPlayerAudioManager.resolveAndPlay(song.toString(), Game.selfId());
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            whileTheGameThreadIsBusy.complete(MusicPlayerAudioManager.getSoundFor(Game.selfId()));
        });
        // While that thread is busy no sound may exist yet, so the start has to be queued as a
        // later game-thread task; the channel must then start once the thread is free.
        assertNull(whileTheGameThreadIsBusy.get());
        Channel channel = Game.channelOf(Game.selfId());
        Game.waitFor(() -> channel.getSecondsPulled() > 0.3, 5);
    }

    @Test
    void c6FavouritesToggleListAndFilter() throws Exception {
        onlySong("fav.wav", 2);
        openLocalTab();
        // This click toggles the card's favourite mark, after which favourites.json must name the
        // file.
        Game.command("click 414 126");
        Path favourites = Game.gameDir().resolve("music_player").resolve("favourites.json");
        assertTrue(Files.readString(favourites).contains("fav.wav"));
        Game.command("click 373 49");
        assertTrue(text().contains("0:02 | Local |"), text());
        // Focuses the filter box; typing zzz matches nothing, and three backspaces bring the card
        // back.
        Game.command("click 60 68");
        Game.command("type zzz");
        assertTrue(text().contains("No matches"), text());
        Game.command("backspace 3");
        assertTrue(text().contains("0:02 | Local |"), text());
        // Toggling again removes the song from the favourites list on screen and from the file.
        Game.command("click 414 126");
        assertFalse(text().contains("Local |"), text());
        assertFalse(Files.readString(favourites).contains("fav.wav"));
    }

    @Test
    void c7PauseAndResumeForEveryone() throws Exception {
        try (Game.Bare listener = new Game.Bare("C7Listener")) {
            Channel channel = playLocal(6);
            // Masking with 0x808080 keeps the top bit of each colour channel, so 0 means every
            // channel is below 128: a dark pixel while playing, where the paused state below must
            // be pure white.
            assertEquals(0x000000, pixel(49, 93) & 0x808080);
            Game.command("key key.musicplayer.play_pause");
            // Pausing is broadcast as a PauseStatePayload with the DJ's id and true, and the local
            // channel must follow within 2 s.
            assertEquals(new PauseStatePayload(Game.selfId(), true), listener.next(PauseStatePayload.class));
            Game.waitFor(channel::isPaused, 2);
            assertEquals(0xFFFFFF, pixel(49, 93));
            // Clicking the button resumes playback and sends the false state.
            Game.command("click 50 94");
            assertEquals(new PauseStatePayload(Game.selfId(), false), listener.next(PauseStatePayload.class));
            Game.waitFor(() -> !channel.isPaused(), 2);
        }
    }

    @Test
    void c8SeekByDraggingTheProgressBar() throws Exception {
        try (Game.Bare listener = new Game.Bare("C8Listener")) {
            // long enough that LavaPlayer has not decoded it all ahead by the time of the seek
            playLocal(20);
            Game.command("click 160 94");
            Game.command("drag 232 94");
            Game.command("release 232 94");
            long target = listener.next(SeekPositionPayload.class).positionMillis();
            // Dragging to x 232 must land within 200 ms of 10 s, half of this 20 s song; the
            // target is read from the payload relayed to the listener.
            assertTrue(Math.abs(target - 10000) < 200, "seek to " + target);
            // The position must then run at least 300 ms past the target within 3 s, showing that
            // playback continued from the new point.
            Game.waitFor(() -> MusicPlayerAudioManager.getPositionFor(Game.selfId()) >= target + 300, 3);
        }
    }

    @Test
    void c9TheVolumeSliderSetsTheSoundsVolume() throws Exception {
        Channel channel = playLocal(4);
        // A click at x 392 sets 50 percent, which the channel must show as volume 0.50.
        Game.command("click 392 94");
        assertEquals(50, MusicPlayerAudioManager.getLocalVolumePercent());
        Game.waitFor(() -> channel.status().contains("volume 0.50"), 2);
        Game.command("click 360 94");
        // Dragging from x 360 to x 500 must end at the top value, 100.
        Game.command("drag 500 94");
        Game.command("release 500 94");
        assertEquals(100, MusicPlayerAudioManager.getLocalVolumePercent());
    }

    @Test
    void c10TimeTextFollowsTheSong() throws Exception {
        playLocal(5);
        // playLocal returns after at least 0.3 s has been pulled; 1.5 s later the clock must read
        // 0:01 or 0:02 of the 5 s song.
        Thread.sleep(1500);
        assertTrue(text().matches(".*0:0[12] / 0:05.*"), text());
    }

    @Test
    void c11AndC12LateJoinAndLeaving() throws Exception {
        // An 8 s WAV in a temporary folder plays the part of the song another DJ is already
        // playing.
        Path file = Game.tone(Files.createTempDirectory("remote").resolve("remote.wav"), 8, 330);
        byte[] bytes = Files.readAllBytes(file);
        UUID transfer = UUID.randomUUID();
        Game.Bare remote = new Game.Bare("RemoteDJ");
        remote.move(5, 70, 5);
        // When RemoteDJ joins, this client asks it for its state; the filter picks the request
        // this client sent.
        remote.next(SyncRequestPayload.class, request -> request.requesterId().equals(Game.selfId()));
        // The reply puts the remote song at 3000 ms, so this client's playback must start at or
        // after that point.
        remote.send(new SyncReplyPayload(Game.selfId(), remote.id, "", transfer, "wav", 3000, false));
        // The client then asks for the file under the transfer id from the reply.
        assertEquals(transfer, remote.next(FileRequestPayload.class).transferId());
        remote.send(new SyncFileStartPayload(Game.selfId(), remote.id, transfer, "wav", bytes.length));
        // Sends 8192-byte chunks numbered from 0 until the whole file is out, with the last chunk
        // holding the rest.
        for (int i = 0; i * 8192 < bytes.length; i++) {
            remote.send(new SyncFileChunkPayload(Game.selfId(), transfer, i, Arrays.copyOfRange(bytes, i * 8192, Math.min(bytes.length, (i + 1) * 8192))));
        }
        Channel channel = Game.channelOf(remote.id);
        Game.waitFor(() -> channel.getSecondsPulled() > 0.3, 5);
        assertTrue(MusicPlayerAudioManager.getPositionFor(remote.id) >= 3000);
        // The sound is placed at the position the remote player moved to.
        assertTrue(channel.status().contains("at (5.0, 70.0, 5.0)"), channel.status());

        // Disconnecting the remote must stop its channel and drop its sound.
        remote.close();
        Game.waitFor(channel::stopped, 3);
        assertNull(MusicPlayerAudioManager.getSoundFor(remote.id));
    }

    @Test
    void c13GamePauseStopsTheClock() throws Exception {
        Channel channel = playLocal(10);
        // While the game is paused the position may advance by less than 100 ms in 800 ms; after
        // resume it must advance by more than 500 ms.
        Game.command("pause");
        long paused = MusicPlayerAudioManager.getPositionFor(Game.selfId());
        Thread.sleep(800);
        assertTrue(MusicPlayerAudioManager.getPositionFor(Game.selfId()) - paused < 100);
        Game.command("resume");
        Thread.sleep(800);
        assertTrue(MusicPlayerAudioManager.getPositionFor(Game.selfId()) - paused > 500);

        // a user pause from before the game pause is re-applied after the engine resumes
        Game.command("key key.musicplayer.play_pause");
        Game.waitFor(channel::isPaused, 2);
        Game.command("pause");
        Game.command("resume");
        // After a game pause and resume the channel stays paused, and the sound still reports the
        // user pause.
        assertTrue(channel.isPaused());
        assertNotSame(null, MusicPlayerAudioManager.getSoundFor(Game.selfId()));
        assertTrue(MusicPlayerAudioManager.getSoundFor(Game.selfId()).isUserPaused());
    }
}
