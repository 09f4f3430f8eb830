/*
 * Keeps client-side playback for each nearby player who is playing a song, keyed by that player's
 * UUID, on one shared lavaplayer manager whose PCM output feeds a positional MusicPlayerSound. A
 * song starts either from a URL through resolveAndPlay, or from a local file that is read, split
 * into 8192-byte chunks, relayed through the server and reassembled in a TransferState before
 * startPlayback loads it from a temp file. Players who come into range later are asked for their
 * current song. The reply names either a URL or a transfer id, and for a transfer id the file is
 * fetched from the DJ unless a copy is already cached. Every playback request takes a per-player
 * generation number so that only the newest load for a player becomes audible, and sounds are
 * registered on the game thread. init must run before anything is loaded or the output format is
 * read.
 */
package com.drasatix.musicplayer.client.audio;

import com.drasatix.musicplayer.MusicPlayer;
import com.drasatix.musicplayer.network.FileRequestPayload;
import com.drasatix.musicplayer.network.LocalTrackChunkPayload;
import com.drasatix.musicplayer.network.LocalTrackStartPayload;
import com.drasatix.musicplayer.network.PauseStatePayload;
import com.drasatix.musicplayer.network.SeekPositionPayload;
import com.drasatix.musicplayer.network.SyncFileChunkPayload;
import com.drasatix.musicplayer.network.SyncFileStartPayload;
import com.drasatix.musicplayer.network.SyncReplyPayload;
import com.drasatix.musicplayer.network.SyncRequestPayload;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.local.LocalAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Central client-side audio state for Music Player.
 *
 * <p>Tracks which nearby player DJs have a song playing, keyed by that player's UUID.</p>
 */
public class MusicPlayerAudioManager {

    /**
     * Shared by every search, scan and playback, and configured once in init, which must run
     * before its first loadItem.
     */
    private static final AudioPlayerManager PLAYER_MANAGER = new DefaultAudioPlayerManager();

    /**
     * Both sources are registered in init: scsearch queries and track URLs are resolved by the
     * SoundCloud source, and absolute file paths by the local source.
     */
    private static final SoundCloudAudioSourceManager SOUNDCLOUD_SOURCE = SoundCloudAudioSourceManager.createDefault();
    private static final LocalAudioSourceManager LOCAL_SOURCE = new LocalAudioSourceManager();

    /**
     * Holds the live sound for each DJ. An id is present only while its sound has been handed to
     * the sound manager, and most guards (sync replies, new-arrival requests, seek and pause
     * requests) test membership here.
     */
    private static final Map<UUID, MusicPlayerSound> soundsByPlayer = new ConcurrentHashMap<>();
    /**
     * Per-player counter that startPlayback, handlePlayerLeft and stopAll bump. A finished load
     * whose stamped value no longer matches is discarded.
     */
    private static final Map<UUID, Long> requestGeneration = new ConcurrentHashMap<>();

    /**
     * Marks a NowPlaying that came from a URL rather than from a received file. It is only ever
     * compared with equals, and sync replies carry it to tell the receiver that no file is needed.
     */
    private static final UUID NO_TRANSFER = new UUID(0L, 0L);

    // Extra lead added on top of the DJ's position when joining a playing song, and the window
    // near the end of a song inside which we consider it too late to join.
    private static final long SYNC_BUFFER_LEAD_MS = 450L;
    /**
     * Example: with a 180000 ms track, a joiner whose target works out to 178600 ms is past 178500
     * and does not start.
     */
    private static final long SYNC_END_MARGIN_MS = 1500L;

    /** Enough info to identify a DJ's current song, for handing off to a newly-arrived player. */
    private record NowPlaying(String trackUrl, UUID localTransferId, String extension) {}

    /** Where a DJ's song is at, stamped with when we received it so we can compensate for lag. */
    private record SyncStart(long positionMs, long receivedNanos, boolean paused) {}

    /**
     * Records what each DJ is playing. It is written together with soundsByPlayer once playback
     * begins and read when answering sync and file requests.
     */
    private static final Map<UUID, NowPlaying> nowPlaying = new ConcurrentHashMap<>();
    /**
     * Maps each transfer id to its temp file, from both the upload path and the sync path. It is
     * kept as a cache, so a later sync reply for the same transfer id plays without refetching.
     */
    private static final Map<UUID, Path> receivedLocalFiles = new ConcurrentHashMap<>();
    /**
     * Other players already asked for their song while in range. Entries are dropped once a player
     * leaves the level's player list, so a returning player is asked again.
     */
    private static final Set<UUID> seenNearby = ConcurrentHashMap.newKeySet();

    /**
     * Matched against the lower-cased text after the last dot, so "Song.MP3" passes and a name
     * without a dot does not.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("mp3", "wav", "flac", "ogg", "m4a");
    /**
     * Only resolved here; the folder itself is created by getLocalFolder.
     */
    private static final Path LOCAL_SONGS_DIR = FabricLoader.getInstance().getGameDir()
            .resolve("music_player").resolve("local_songs");

    /**
     * A sync reply that needed a file, stamped with the reply's arrival time so that playback can
     * later add the whole transfer time to the DJ's position.
     */
    private record PendingFileSync(UUID djId, SyncReplyPayload reply, long receivedNanos) {}
    /**
     * Keyed by transfer id. An entry both authorises beginSyncFileTransfer and carries the reply
     * used once the file is complete.
     */
    private static final Map<UUID, PendingFileSync> pendingFileSyncs = new ConcurrentHashMap<>();
    /**
     * Reassembly state for files fetched from a DJ during sync. It is kept apart from
     * activeTransfers so that cancelling or clearing one path leaves the other alone.
     */
    private static final Map<UUID, TransferState> activeSyncTransfers = new ConcurrentHashMap<>();

    /**
     * A pending file request younger than this blocks a repeat request for the same transfer id.
     * An older one is overwritten and the file is asked for again.
     */
    private static final long PENDING_FILE_SYNC_TIMEOUT_MS = 60_000L;

    /**
     * Last value passed to setGamePaused; volatile so a read from any thread sees the latest
     * write.
     */
    private static volatile boolean gamePaused = false;
    /**
     * Clamped to 0-100 by setLocalVolume; this class only stores it.
     */
    private static volatile int localVolumePercent = 100;

    /**
     * Both senders and TransferState.write compute offsets as chunkIndex times this size, so every
     * sender and receiver must use the same value.
     */
    public static final int LOCAL_TRACK_CHUNK_SIZE = 8 * 1024;

    /**
     * Uploads announced by the server, keyed by transfer id, kept until every byte has arrived or
     * the transfer is dropped.
     */
    private static final Map<UUID, TransferState> activeTransfers = new ConcurrentHashMap<>();

    /**
     * Reassembles one chunked file of a declared size. Each chunk is placed by its index, so
     * chunks may land in any order, and writes are synchronized on the instance.
     */
    private static final class TransferState {
        final int totalBytes;
        byte[] buffer = new byte[0];
        final String extension;
        final UUID playerId;
        /**
         * Running sum of the chunk lengths written; the receivers compare it with totalBytes to
         * decide when a transfer is complete.
         */
        final AtomicInteger bytesReceived = new AtomicInteger(0);

        TransferState(int totalBytes, String extension, UUID playerId) {
            this.totalBytes = totalBytes;
            this.extension = extension;
            this.playerId = playerId;
        }

        /** Copies a chunk into place, growing the buffer as data arrives; false if it lies outside the declared size. */
        synchronized boolean write(int chunkIndex, byte[] data) {
            // Computed as a long so that a large chunk index cannot overflow before the bounds
            // check.
            long offset = (long) chunkIndex * LOCAL_TRACK_CHUNK_SIZE;
            // Example: with totalBytes 20000, chunk 3 starts at 24576 and is rejected, while chunk
            // 2 of 3616 bytes ends exactly at 20000 and is accepted.
            if (chunkIndex < 0 || offset + data.length > totalBytes) return false;
            int end = (int) offset + data.length;
            if (end > buffer.length) {
                // Grows to at least the chunk's end, or to double the current size if that is
                // larger, but never beyond totalBytes. Example with 20000 bytes arriving in order:
                // 0 -> 8192 -> 16384 -> 20000; if chunk 2 arrives first, the buffer jumps straight
                // to 20000.
                buffer = Arrays.copyOf(buffer, Math.max(end, (int) Math.min(totalBytes, buffer.length * 2L)));
            }
            System.arraycopy(data, 0, buffer, (int) offset, data.length);
            return true;
        }

        /**
         * Returns the buffer itself once it has grown to full size, otherwise a copy zero-padded
         * to totalBytes.
         */
        synchronized byte[] contents() {
            return buffer.length == totalBytes ? buffer : Arrays.copyOf(buffer, totalBytes);
        }
    }

    public static void init() {
        // getOutputFormat casts this back to Pcm16AudioDataFormat, so the format set here must
        // stay a 16-bit PCM one.
        PLAYER_MANAGER.getConfiguration().setOutputFormat(StandardAudioDataFormats.COMMON_PCM_S16_LE);

        PLAYER_MANAGER.registerSourceManager(SOUNDCLOUD_SOURCE);
        PLAYER_MANAGER.registerSourceManager(LOCAL_SOURCE);

        // lavaplayer cleans up a player whose audio hasn't been polled for this long. A high value
        // lets a song survive a long pause instead of ending with a cleanup.
        PLAYER_MANAGER.setPlayerCleanupThreshold(TimeUnit.MINUTES.toMillis(30));

        // With ghosting off, a seek does not keep playing already-buffered audio from the old
        // position while the new position loads.
        PLAYER_MANAGER.setUseSeekGhosting(false);

        MusicPlayer.LOGGER.info("Audio manager initialized");
    }

    /**
     * Creates the folder on every call. A failure is only logged and the path is still returned,
     * so callers meet the error when they list the folder.
     */
    public static Path getLocalFolder() {
        try {
            Files.createDirectories(LOCAL_SONGS_DIR);
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to create local songs folder: " + e.getMessage());
        }
        return LOCAL_SONGS_DIR;
    }

    /**
     * Lists the folder's audio files by extension and loads each one through the shared manager.
     * onResults runs once, after the last load callback, on whichever thread delivered it, or at
     * once on the caller's thread when no file matches. onError is used only when the folder
     * cannot be listed.
     */
    public static void scanLocalFolder(Consumer<List<AudioTrack>> onResults,
                                       Consumer<String> onError) {
        Path folder = getLocalFolder();

        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            files = stream
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        int dot = name.lastIndexOf('.');
                        return dot >= 0 && SUPPORTED_EXTENSIONS.contains(name.substring(dot + 1));
                    })
                    .toList();
        } catch (IOException e) {
            onError.accept("Could not read local songs folder: " + e.getMessage());
            return;
        }

        if (files.isEmpty()) {
            onResults.accept(List.of());
            return;
        }

        // A concurrent list, because load callbacks for different files may add to it at the same
        // time.
        List<AudioTrack> combined = new CopyOnWriteArrayList<>();
        // One count per file. Each of the four outcomes below decrements exactly once, so a failed
        // or unmatched file still lets the result fire.
        AtomicInteger remaining = new AtomicInteger(files.size());

        Runnable checkDone = () -> {
            if (remaining.decrementAndGet() == 0) {
                onResults.accept(combined);
            }
        };

        for (Path file : files) {
            PLAYER_MANAGER.loadItem(file.toAbsolutePath().toString(), new AudioLoadResultHandler() {
                @Override
                public void trackLoaded(AudioTrack track) {
                    combined.add(track);
                    checkDone.run();
                }

                @Override
                public void playlistLoaded(AudioPlaylist playlist) {
                    combined.addAll(playlist.getTracks());
                    checkDone.run();
                }

                @Override
                public void noMatches() {
                    MusicPlayer.LOGGER.warn("No match loading local file: " + file);
                    checkDone.run();
                }

                @Override
                public void loadFailed(FriendlyException exception) {
                    MusicPlayer.LOGGER.error("Failed to load local file " + file + ": " + exception.getMessage());
                    checkDone.run();
                }
            });
        }
    }

    /**
     * Reads the whole file into memory and sends a start payload followed by its chunks in index
     * order. Nothing is played here; playback only begins through beginLocalTrackTransfer and
     * receiveLocalTrackChunk.
     */
    public static void sendLocalTrackToServer(Path file) {
        byte[] fileBytes;
        try {
            fileBytes = Files.readAllBytes(file);
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to read local file for transfer: " + e.getMessage());
            return;
        }

        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // A name without a dot is announced as mp3.
        String extension = dot >= 0 ? fileName.substring(dot + 1) : "mp3";

        UUID transferId = UUID.randomUUID();

        Minecraft mc = Minecraft.getInstance();
        // Checked after the file is read, so an IO failure is logged even when there is no player.
        if (mc.player == null) return;
        UUID selfId = mc.player.getUUID();

        // Send the announcement before any chunks, so the server can stage the transfer.
        ClientPlayNetworking.send(new LocalTrackStartPayload(transferId, extension, fileBytes.length, selfId));

        // Example: a 20000-byte file goes out as chunks 0, 1 and 2 of 8192, 8192 and 3616 bytes.
        // An empty file sends only the start payload.
        int offset = 0;
        int chunkIndex = 0;
        while (offset < fileBytes.length) {
            int length = Math.min(LOCAL_TRACK_CHUNK_SIZE, fileBytes.length - offset);
            byte[] chunk = Arrays.copyOfRange(fileBytes, offset, offset + length);
            ClientPlayNetworking.send(new LocalTrackChunkPayload(transferId, chunkIndex, chunk));
            offset += length;
            chunkIndex++;
        }
    }

    /**
     * Runs when an upload is announced. Any sync fetch still pending for this DJ is cancelled
     * first, so an older song's file cannot start after the new one. A second announcement with
     * the same transfer id replaces the earlier state.
     */
    public static void beginLocalTrackTransfer(UUID transferId, String extension, int totalBytes, UUID playerId) {
        cancelPendingSyncFor(playerId);
        activeTransfers.put(transferId, new TransferState(totalBytes, extension, playerId));
    }

    /**
     * Writes a chunk into its transfer. Once the running byte count reaches the declared size, the
     * transfer is removed before it is handed on, so the file is finished once.
     */
    public static void receiveLocalTrackChunk(UUID transferId, int chunkIndex, byte[] data) {
        TransferState state = activeTransfers.get(transferId);
        if (state == null) {
            MusicPlayer.LOGGER.warn("Received chunk for unknown transfer: " + transferId);
            return;
        }

        if (!state.write(chunkIndex, data)) {
            MusicPlayer.LOGGER.error("Chunk overruns declared transfer size for " + transferId + ", dropping transfer");
            // The whole transfer is discarded, and its later chunks hit the unknown-transfer
            // warning.
            activeTransfers.remove(transferId);
            return;
        }

        int totalReceived = state.bytesReceived.addAndGet(data.length);

        if (totalReceived >= state.totalBytes) {
            activeTransfers.remove(transferId);
            finishLocalTrackTransfer(transferId, state);
        }
    }

    /**
     * Saves the bytes to a temp file that is deleted when the JVM exits, and caches it under the
     * transfer id for later file requests. It then plays the file for the DJ from the start, with
     * no sync offset.
     */
    private static void finishLocalTrackTransfer(UUID transferId, TransferState state) {
        try {
            Path tempFile = Files.createTempFile("musicplayer_" + transferId, "." + state.extension);
            tempFile.toFile().deleteOnExit();
            Files.write(tempFile, state.contents());

            receivedLocalFiles.put(transferId, tempFile);

            String trackPath = tempFile.toAbsolutePath().toString();

            startPlayback(state.playerId, trackPath,
                    new NowPlaying(trackPath, transferId, state.extension), null);

        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to write received local track to temp file: " + e.getMessage());
        }
    }

    /**
     * Runs one SoundCloud search and reports up to 25 results through onResults, which is called
     * exactly once whatever the outcome. A failed search delivers an empty list; onError is never
     * called here.
     */
    public static void search(String query, Consumer<List<AudioTrack>> onResults,
                              Consumer<String> onError) {
        List<AudioTrack> combined = new CopyOnWriteArrayList<>();

        // A single load, so the counter starts at one; it keeps the same completion pattern as
        // scanLocalFolder.
        AtomicInteger remaining = new AtomicInteger(1);
        Runnable checkDone = () -> {
            if (remaining.decrementAndGet() == 0) {
                onResults.accept(combined);
            }
        };

        // The scsearch prefix routes the query to the SoundCloud source's search, which answers
        // with a playlist of results.
        PLAYER_MANAGER.loadItem("scsearch[0,25]:" + query, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                combined.add(track);
                checkDone.run();
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // Trimmed to 25 again in case the source returns more.
                combined.addAll(playlist.getTracks().stream()
                        .limit(25)
                        .toList());
                checkDone.run();
            }

            @Override
            public void noMatches() { checkDone.run(); }

            @Override
            public void loadFailed(FriendlyException exception) {
                MusicPlayer.LOGGER.error("SoundCloud search failed: " + exception.getMessage());
                checkDone.run();
            }
        });
    }

    /**
     * Plays a URL track for a DJ from the start. As in beginLocalTrackTransfer, pending sync
     * fetches for that DJ are dropped first.
     */
    public static void resolveAndPlay(String trackUrl, UUID playerId) {
        cancelPendingSyncFor(playerId);
        startPlayback(playerId, trackUrl, new NowPlaying(trackUrl, NO_TRANSFER, ""), null);
    }

    /**
     * Loads a track and plays it at the given player's position, replacing anything already playing
     * for them. With a sync start, seeks to where the DJ's song should be by now.
     */
    private static void startPlayback(UUID playerId, String trackUrl, NowPlaying info, SyncStart sync) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        AbstractClientPlayer targetPlayer = null;
        for (AbstractClientPlayer p : level.players()) {
            if (p.getUUID().equals(playerId)) { targetPlayer = p; break; }
        }
        // A DJ who is absent from the current level gets nothing, since the sound is placed at
        // their position.
        if (targetPlayer == null) return;
        AbstractClientPlayer finalPlayer = targetPlayer;

        // Stopped on the calling thread before the load, so the old song ends at once rather than
        // when the new one finishes loading.
        stopFor(playerId); // Abort anything playing for this DJ before starting a new track

        // merge returns the incremented value (1 for a player's first request), and this load
        // carries it as its ticket.
        final long myGeneration = requestGeneration.merge(playerId, 1L, Long::sum);

        PLAYER_MANAGER.loadItem(trackUrl, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                // Continued on the game thread, in order with stopFor and newer requests: the sound
                // manager and the sound maps are only touched there.
                Minecraft.getInstance().execute(() -> {
                    // Drop the load if a newer request for this player came in while we waited
                    if (!requestGeneration.get(playerId).equals(myGeneration)) {
                        track.stop();
                        return;
                    }

                    long startMs = 0L;
                    if (sync != null) {
                        // Measured from when the reply arrived, so it covers the load time here
                        // and, on the file path, the whole transfer as well.
                        long elapsedMs = (System.nanoTime() - sync.receivedNanos()) / 1_000_000L;
                        // Example: DJ at 30000 ms, 200 ms elapsed and playing -> 30000 + 200 + 450
                        // = 30650 ms; if the DJ is paused, 30000 ms.
                        long wanted = sync.paused()
                                // Paused: stay exactly where the DJ is
                                ? sync.positionMs() 
                                // Playing: add the time passed since the reply plus a small lead
                                : sync.positionMs() + elapsedMs + SYNC_BUFFER_LEAD_MS;

                        // Example: with a 31000 ms track, 30650 >= 29500, so the join is
                        // abandoned.
                        if (wanted >= track.getDuration() - SYNC_END_MARGIN_MS) {
                            MusicPlayer.LOGGER.info("Sync: song for " + playerId + " is already over, not starting");
                            track.stop();
                            return;
                        }

                        // A track that cannot seek starts from 0 and startMs stays 0, so the sound
                        // reports its true position.
                        if (track.isSeekable()) {
                            track.setPosition(wanted);
                            startMs = wanted;
                        }
                        MusicPlayer.LOGGER.info("Sync: DJ position=" + sync.positionMs() + "ms, load took " + elapsedMs + "ms, " +
                        "lead=" + SYNC_BUFFER_LEAD_MS + "ms -> starting at " + startMs + "ms " +
                        "(seekable=" + track.isSeekable() + ")");
                        MusicPlayer.LOGGER.info("Sync: starting " + playerId + "'s song at " + startMs + "ms");
                    }

                    // Playback starts inside createPlayer, and a track error stops this DJ's
                    // sound.
                    AudioPlayer player = createPlayer(track, playerId, () -> stopFor(playerId));

                    Pcm16AudioDataFormat format = getOutputFormat();

                    MusicPlayerSound sound = new MusicPlayerSound(
                            player,
                            format,
                            finalPlayer.getX(), finalPlayer.getY(), finalPlayer.getZ(),
                            startMs);

                    // Both maps are written only after the generation check, on the game thread,
                    // so a stale load never becomes visible.
                    soundsByPlayer.put(playerId, sound);
                    nowPlaying.put(playerId, info);

                    Minecraft.getInstance().getSoundManager().play(sound);

                    // Applied only after the sound is registered and handed to the sound manager.
                    if (sync != null && sync.paused()) {
                        // Joined a paused song: start it paused too.
                        sound.setUserPaused(true);
                    }
                });
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {}

            @Override
            public void noMatches() {
                MusicPlayer.LOGGER.error("Could not resolve track for playback: " + trackUrl);
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                MusicPlayer.LOGGER.error("Failed to load track for playback: " + exception.getMessage());
            }
        });
    }

    /** A joiner asked who's DJing: reply with our current song, only if we actually have one. */
    public static void handleSyncRequest(UUID requesterId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        UUID selfId = mc.player.getUUID();
        MusicPlayerSound sound = soundsByPlayer.get(selfId);
        NowPlaying info = nowPlaying.get(selfId);
        if (sound == null || info == null) return;

        // The temp path of a local file means nothing on another client, so only the transfer id
        // and extension are sent and the URL field is left blank.
        boolean isLocal = !info.localTransferId().equals(NO_TRANSFER);
        // Position and paused state are read at send time. The requester stamps its own arrival
        // time and extrapolates from there.
        ClientPlayNetworking.send(new SyncReplyPayload(
                requesterId, selfId,
                isLocal ? "" : info.trackUrl(),
                info.localTransferId(), info.extension(),
                sound.getPositionMillis(), sound.isUserPaused()));
    }

    /**
     * We asked who's DJing and someone answered: start playing them, unless we've already got a
     * sound going for that DJ.
     */
    public static void handleSyncReply(SyncReplyPayload reply) {
        UUID djId = reply.djId();
        // This also covers a reply that arrives after playback for this DJ has already started
        // through a normal upload or URL.
        if (soundsByPlayer.containsKey(djId)) return;

        // Stamped now, before any file fetch, so the elapsed time measured later includes the
        // transfer.
        SyncStart sync = new SyncStart(reply.positionMillis(), System.nanoTime(), reply.paused());

        if (reply.localTransferId().equals(NO_TRANSFER)) {
            startPlayback(djId, reply.trackUrl(), new NowPlaying(reply.trackUrl(), NO_TRANSFER, ""), sync);
            return;
        }

        // Already have this exact file cached from an earlier transfer - reuse it instead of re-downloading.
        Path cached = receivedLocalFiles.get(reply.localTransferId());
        // Files.exists guards against a cached temp file that has been deleted since it was
        // written.
        if (cached != null && Files.exists(cached)) {
            String path = cached.toAbsolutePath().toString();
            startPlayback(djId, path, new NowPlaying(path, reply.localTransferId(), reply.extension()), sync);
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Don't re-request a file transfer that's already in flight
        UUID transferId = reply.localTransferId();
        PendingFileSync existing = pendingFileSyncs.get(transferId);
        // Example: a second reply 5000 ms after the first is ignored; one 61000 ms later sends the
        // request again.
        if (existing != null && (System.nanoTime() - existing.receivedNanos()) / 1_000_000L < PENDING_FILE_SYNC_TIMEOUT_MS) {
            return;
        }
        // Stamp the pending request with this reply's arrival time.
        pendingFileSyncs.put(transferId, new PendingFileSync(djId, reply, sync.receivedNanos()));
        // The DJ answers through handleFileRequest, and the bytes arrive via beginSyncFileTransfer
        // and receiveSyncFileChunk.
        ClientPlayNetworking.send(new FileRequestPayload(djId, mc.player.getUUID(), transferId));
        MusicPlayer.LOGGER.info("Sync: requested local file " + transferId + " from " + djId);
    }

    /** Someone is picking up our song and doesn't have its file: send it to them directly. */
    public static void handleFileRequest(UUID requesterId, UUID transferId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        UUID selfId = mc.player.getUUID();
        NowPlaying info = nowPlaying.get(selfId);
        // Only the song being played right now is served; a request for an older transfer id is
        // ignored.
        if (info == null || !info.localTransferId().equals(transferId)) return;

        Path file = receivedLocalFiles.get(transferId);
        // The bytes are available only if this client received the file earlier; the original on
        // disk is not consulted.
        if (file == null) return;

        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to read local file for sync transfer: " + e.getMessage());
            return;
        }

        // Uses the same start-then-chunks order and chunk size as sendLocalTrackToServer,
        // addressed to the requester.
        ClientPlayNetworking.send(new SyncFileStartPayload(requesterId, selfId, transferId, info.extension(), bytes.length));

        int offset = 0;
        int chunkIndex = 0;
        while (offset < bytes.length) {
            int length = Math.min(LOCAL_TRACK_CHUNK_SIZE, bytes.length - offset);
            byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + length);
            ClientPlayNetworking.send(new SyncFileChunkPayload(requesterId, transferId, chunkIndex, chunk));
            offset += length;
            chunkIndex++;
        }
    }

    /**
     * Accepts a file only if this client asked for it and the request hasn't been cancelled, so a
     * transfer nobody asked for is never staged.
     */
    public static void beginSyncFileTransfer(UUID transferId, String extension, int totalBytes, UUID djId) {
        if (!pendingFileSyncs.containsKey(transferId)) return;
        activeSyncTransfers.put(transferId, new TransferState(totalBytes, extension, djId));
    }

    public static void receiveSyncFileChunk(UUID transferId, int chunkIndex, byte[] data) {
        TransferState state = activeSyncTransfers.get(transferId);
        // Chunks for transfers that were never staged or were already dropped are ignored without
        // a log.
        if (state == null) return;

        if (!state.write(chunkIndex, data)) {
            MusicPlayer.LOGGER.error("Sync chunk overruns declared size for " + transferId + ", dropping transfer");
            activeSyncTransfers.remove(transferId);
            // The pending request is dropped too, so a later sync reply can ask for the file again
            // without waiting out the timeout.
            pendingFileSyncs.remove(transferId);
            return;
        }

        int totalReceived = state.bytesReceived.addAndGet(data.length);

        if (totalReceived >= state.totalBytes) {
            activeSyncTransfers.remove(transferId);
            finishSyncFileTransfer(transferId, state);
        }
    }

    /**
     * Removes the pending request first, then always caches the file. It starts playback only if
     * the request was still pending and no sound has started for that DJ meanwhile, using the
     * reply's position and original arrival time. Example: a reply at 30000 ms with the file
     * complete 4000 ms later starts at 30000 + 4000 + load time + 450 ms.
     */
    private static void finishSyncFileTransfer(UUID transferId, TransferState state) {
        PendingFileSync pending = pendingFileSyncs.remove(transferId);

        Path tempFile;
        try {
            tempFile = Files.createTempFile("musicplayer_" + transferId, "." + state.extension);
            tempFile.toFile().deleteOnExit();
            Files.write(tempFile, state.contents());
        } catch (IOException e) {
            MusicPlayer.LOGGER.error("Failed to write synced local track to temp file: " + e.getMessage());
            return;
        }

        receivedLocalFiles.put(transferId, tempFile);

        if (pending == null || soundsByPlayer.containsKey(pending.djId())) return;

        String path = tempFile.toAbsolutePath().toString();
        SyncReplyPayload reply = pending.reply();
        startPlayback(pending.djId(), path, new NowPlaying(path, transferId, state.extension),
                new SyncStart(reply.positionMillis(), pending.receivedNanos(), reply.paused()));
    }

    /**
     * Drops pending and in-progress sync fetches whose DJ is djId; activeSyncTransfers entries
     * store the DJ's id as playerId.
     */
    private static void cancelPendingSyncFor(UUID djId) {
        pendingFileSyncs.entrySet().removeIf(e -> e.getValue().djId().equals(djId));
        activeSyncTransfers.values().removeIf(state -> state.playerId.equals(djId));
    }

    /** New arrivals nearby that we haven't synced yet: ask them what they're playing. */
    private static void requestSyncFromNewPlayers() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        UUID selfId = mc.player.getUUID();
        Set<UUID> present = new HashSet<>();

        for (AbstractClientPlayer p : mc.level.players()) {
            UUID id = p.getUUID();
            if (id.equals(selfId)) continue;

            present.add(id);
            // add returns true only on first sight, so each arrival is asked once per stay in
            // range.
            if (seenNearby.add(id)) {
                // Already have a sound going for them? Skip.
                if (!soundsByPlayer.containsKey(id)) {
                    ClientPlayNetworking.send(new SyncRequestPayload(id, selfId));
                }
            }
        }

        // Forgetting players who are no longer in the level lets them be asked again when they
        // reappear.
        seenNearby.retainAll(present);
    }

    /**
     * Creates a player at full lavaplayer volume, attaches the failure and end listeners, and
     * starts the track before returning. onFailure runs on whichever lavaplayer thread reports the
     * event.
     */
    private static AudioPlayer createPlayer(AudioTrack track, UUID playerId, Runnable onFailure) {
        AudioPlayer player = PLAYER_MANAGER.createPlayer();
        player.setVolume(100);

        player.addListener(new AudioEventAdapter() {
            @Override
            public void onTrackException(AudioPlayer p, AudioTrack failedTrack, FriendlyException exception) {
                MusicPlayer.LOGGER.error("Track failed to play: " + exception.getMessage());
                onFailure.run();
            }

            @Override
            public void onTrackEnd(AudioPlayer p, AudioTrack endedTrack, AudioTrackEndReason endReason) {
                // A load failure counts as a playback failure and runs onFailure.
                if (endReason == AudioTrackEndReason.LOAD_FAILED) {
                    onFailure.run();
                } else if (!endReason.mayStartNext) {
                    MusicPlayerSound sound = soundsByPlayer.get(playerId);
                    boolean userPaused = sound != null && sound.isUserPaused();

                    if (userPaused) {
                        MusicPlayer.LOGGER.warn("Track ended (" + endReason + ") while user-paused " +
                                "\u2014 this shouldn't normally happen with the cleanup threshold raised. " +
                                "Cleaning up rather than leaving a dead track referenced.");
                    }

                    // Only this player's own sound: a newer song for the same DJ may have replaced it.
                    Minecraft.getInstance().execute(() -> {
                        MusicPlayerSound current = soundsByPlayer.get(playerId);
                        // usesPlayer checks that the current sound still wraps this lavaplayer
                        // player, so an ended old player cannot tear down a newer song for the
                        // same DJ.
                        if (current != null && current.usesPlayer(p)) stopFor(playerId);
                    });
                }
            }
        });

        player.playTrack(track);
        return player;
    }

    /**
     * The cast holds only after init has set a 16-bit PCM output format.
     */
    public static Pcm16AudioDataFormat getOutputFormat() {
        return (Pcm16AudioDataFormat) PLAYER_MANAGER.getConfiguration().getOutputFormat();
    }

    public static MusicPlayerSound getSoundFor(UUID playerId) {
        return soundsByPlayer.get(playerId);
    }

    /** Moves each tracked sound to its player's current position and syncs with newly seen players. */
    public static void updateListenerPositions() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // Run this even when nothing is playing - nearby players may have a song we can join.
        requestSyncFromNewPlayers();

        if (soundsByPlayer.isEmpty()) return;

        // For each sound, scans the level's players for its DJ. A DJ who is missing from the level
        // leaves the sound at its last position, and only a warning is logged.
        for (Map.Entry<UUID, MusicPlayerSound> entry : soundsByPlayer.entrySet()) {
            UUID trackedPlayerId = entry.getKey();

            boolean found = false;
            for (AbstractClientPlayer p : level.players()) {
                if (p.getUUID().equals(trackedPlayerId)) {
                    entry.getValue().updatePosition(p.getX(), p.getY(), p.getZ());
                    found = true;
                    break;
                }
            }

            if (!found) {
                MusicPlayer.LOGGER.warn("No matching player found for tracked sound: " + trackedPlayerId);
            }
        }
    }

    /**
     * Ignores repeated values, so per-tick calls don't log or touch every sound again.
     */
    public static void setGamePaused(boolean paused) {
        if (paused == gamePaused) return;
        MusicPlayer.LOGGER.info("setGamePaused transition: " + gamePaused + " -> " + paused);
        gamePaused = paused;
        for (MusicPlayerSound sound : soundsByPlayer.values()) {
            sound.setGamePaused(paused);
        }
    }

    public static boolean isGamePaused() {
        return gamePaused;
    }

    /**
     * Asks every sound to re-apply its own user pause if needed; the decision lives in
     * MusicPlayerSound.
     */
    public static void reassertUserPauses() {
        for (MusicPlayerSound sound : soundsByPlayer.values()) {
            sound.reassertPauseIfNeeded();
        }
    }

    /** Stop and forget only this DJ's sound, leaving anyone else's untouched. */
    public static void stopFor(UUID playerId) {
        nowPlaying.remove(playerId);
        MusicPlayerSound previous = soundsByPlayer.remove(playerId);
        if (previous != null) {
            // The sound is flagged before the sound manager stops it. requestGeneration is left
            // alone here; loads in flight are invalidated only when startPlayback,
            // handlePlayerLeft or stopAll bumps it.
            previous.markIntentionalStop();
            Minecraft.getInstance().getSoundManager().stop(previous);
        }
    }

    /** Call when a player leaves the session, discarding any state held for them. */
    public static void handlePlayerLeft(UUID playerId) {
        nowPlaying.remove(playerId);
        seenNearby.remove(playerId);
        cancelPendingSyncFor(playerId);
        // Bumping the generation makes any load still in flight for this player drop itself
        // instead of starting a sound for someone who left.
        requestGeneration.merge(playerId, 1L, Long::sum);
        // Uploads from this player are dropped too, which cancelPendingSyncFor does not cover.
        activeTransfers.values().removeIf(state -> state.playerId.equals(playerId));
        stopFor(playerId);
    }

    /**
     * Clears all per-session state and stops every sound. Bumping each generation invalidates
     * loads that are still in flight.
     */
    public static void stopAll() {
        nowPlaying.clear();
        seenNearby.clear();
        pendingFileSyncs.clear();
        activeSyncTransfers.clear();
        requestGeneration.replaceAll((key, generation) -> generation + 1L);
        activeTransfers.clear();
        // Iterates over a copy of the keys because stopFor removes entries.
        for (UUID id : new ArrayList<>(soundsByPlayer.keySet())) {
            stopFor(id);
        }
    }

    /**
     * Sends the flipped pause state for our own song to the server but changes nothing locally.
     * The sound only pauses when applyPauseState is called.
     */
    public static void requestPauseToggle() {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null) return;

        UUID playerId = mc.player.getUUID();
        MusicPlayerSound sound = soundsByPlayer.get(playerId);
        if (sound == null) return;

        boolean newPaused = !sound.isUserPaused();
        ClientPlayNetworking.send(new PauseStatePayload(playerId, newPaused));
    }

    /**
     * Applies a pause state to any DJ's sound; a DJ with no sound here is ignored.
     */
    public static void applyPauseState(UUID playerId, boolean paused) {
        MusicPlayerSound sound = soundsByPlayer.get(playerId);
        if (sound != null) {
            sound.setUserPaused(paused);
        }
    }

    /** Local volume setting, 0-100. */
    public static int getLocalVolumePercent() {
        return localVolumePercent;
    }

    public static void setLocalVolume(int percent) {
        // Example: 150 becomes 100 and -5 becomes 0.
        localVolumePercent = Math.max(0, Math.min(100, percent));
    }

    /** Current position of this DJ's song, in milliseconds, or 0 if nothing is playing. */
    public static long getPositionFor(UUID playerId) {
        MusicPlayerSound sound = soundsByPlayer.get(playerId);
        return sound != null ? sound.getPositionMillis() : 0L;
    }

    /**
     * Duration of this DJ's song in milliseconds, or 0 if nothing is playing.
     */
    public static long getDurationFor(UUID playerId) {
        MusicPlayerSound sound = soundsByPlayer.get(playerId);
        return sound != null ? sound.getDurationMillis() : 0L;
    }

    /** Ask the server to move our own song's playhead to positionMillis. */
    public static void requestSeek(long positionMillis) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null) return;

        UUID playerId = mc.player.getUUID();
        if (!soundsByPlayer.containsKey(playerId)) return;
        // As with requestPauseToggle, the local sound only moves when applySeekPosition runs.
        ClientPlayNetworking.send(new SeekPositionPayload(playerId, positionMillis));
    }

    /**
     * Moves a DJ's sound to the given position; a DJ with no sound here is ignored.
     */
    public static void applySeekPosition(UUID playerId, long positionMillis) {
        MusicPlayerSound sound = soundsByPlayer.get(playerId);
        if (sound != null) {
            sound.seekTo(positionMillis);
        }
    }
}
