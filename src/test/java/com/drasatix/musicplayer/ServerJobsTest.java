/*
 * Checks the server side of the mod through the shared Game server. s1 inspects the registries
 * directly. The other tests connect Bare players, send payloads whose sender id is FORGED, and
 * check what comes back. Broadcast payloads must reach every player including the sender, while
 * one-to-one payloads reach only their target. Each relayed payload must carry the real sender's
 * id in place of FORGED.
 */
package com.drasatix.musicplayer;

import com.drasatix.musicplayer.network.FileRequestPayload;
import com.drasatix.musicplayer.network.LocalTrackChunkPayload;
import com.drasatix.musicplayer.network.LocalTrackStartPayload;
import com.drasatix.musicplayer.network.PauseStatePayload;
import com.drasatix.musicplayer.network.PlayTrackPayload;
import com.drasatix.musicplayer.network.SeekPositionPayload;
import com.drasatix.musicplayer.network.StopTrackPayload;
import com.drasatix.musicplayer.network.SyncFileChunkPayload;
import com.drasatix.musicplayer.network.SyncFileStartPayload;
import com.drasatix.musicplayer.network.SyncReplyPayload;
import com.drasatix.musicplayer.network.SyncRequestPayload;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S1-S4: what the server part registers and how it relays, seen by bare players. */
class ServerJobsTest {
    /**
     * A sender id that no player has; the server must replace it with the real sender's id.
     */
    private static final UUID FORGED = new UUID(9, 9);

    @Test
    void s1RegistersTheItemSoundAndPayloads() {
        // The creative tab listing must show the item with its name and a stack limit of 1.
        assertTrue(Game.command("tab minecraft:tools_and_utilities").contains("musicplayer:music_player \"Music Player\" (stacks to 1)"));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("musicplayer:radio")));
        // All ten payloads must be registered in both directions, because clients send them and
        // the server relays them back.
        for (String name : List.of("play_track", "local_track_start", "local_track_chunk", "pause_state", "seek_position",
                "sync_request", "sync_reply", "file_request", "sync_file_start", "sync_file_chunk")) {
            assertTrue(PayloadTypeRegistry.serverboundPlay().contains(Identifier.parse("musicplayer:" + name)), name);
            assertTrue(PayloadTypeRegistry.clientboundPlay().contains(Identifier.parse("musicplayer:" + name)), name);
        }
        assertTrue(PayloadTypeRegistry.clientboundPlay().contains(StopTrackPayload.TYPE.id()));
        // StopTrack is sent only by the server, so it must not be registered serverbound.
        assertFalse(PayloadTypeRegistry.serverboundPlay().contains(StopTrackPayload.TYPE.id()));
    }

    @Test
    void s2RelaysToEveryoneStampedWithTheSender() throws Exception {
        try (Game.Bare dj = new Game.Bare("RelayDJ"); Game.Bare other = new Game.Bare("RelayOther")) {
            UUID transfer = UUID.randomUUID();
            // Each payload names FORGED as its sender, and the chunk carries the five bytes the
            // start announces.
            dj.send(new PlayTrackPayload("https://soundcloud.com/a/b", FORGED));
            dj.send(new LocalTrackStartPayload(transfer, "ogg", 5, FORGED));
            dj.send(new LocalTrackChunkPayload(transfer, 0, new byte[] {1, 2, 3, 4, 5}));
            dj.send(new PauseStatePayload(FORGED, true));
            dj.send(new SeekPositionPayload(FORGED, 4200));
            // Both the sender and the other player must get all five, each stamped with dj.id;
            // because next drops what it skips, they must also arrive in this order.
            for (Game.Bare player : List.of(dj, other)) {
                assertEquals(new PlayTrackPayload("https://soundcloud.com/a/b", dj.id), player.next(PlayTrackPayload.class));
                assertEquals(new LocalTrackStartPayload(transfer, "ogg", 5, dj.id), player.next(LocalTrackStartPayload.class));
                assertEquals(5, player.next(LocalTrackChunkPayload.class).data().length);
                assertEquals(new PauseStatePayload(dj.id, true), player.next(PauseStatePayload.class));
                assertEquals(new SeekPositionPayload(dj.id, 4200), player.next(SeekPositionPayload.class));
            }
        }
    }

    @Test
    void s3RelaysToOnePlayer() throws Exception {
        try (Game.Bare dj = new Game.Bare("OneDJ"); Game.Bare joiner = new Game.Bare("OneJoiner"); Game.Bare bystander = new Game.Bare("OneBystander")) {
            UUID transfer = UUID.randomUUID();
            // The first field of each one-to-one payload names its target, so here the joiner
            // addresses the DJ.
            joiner.send(new SyncRequestPayload(dj.id, FORGED));
            // The DJ may also get requests from other joins, so the filter picks this joiner's.
            dj.next(SyncRequestPayload.class, request -> request.requesterId().equals(joiner.id));
            dj.send(new SyncReplyPayload(joiner.id, FORGED, "", transfer, "wav", 1234, true));
            // The joiner must receive the reply with FORGED replaced by the DJ's id.
            assertEquals(new SyncReplyPayload(joiner.id, dj.id, "", transfer, "wav", 1234, true), joiner.next(SyncReplyPayload.class));
            joiner.send(new FileRequestPayload(dj.id, FORGED, transfer));
            assertEquals(new FileRequestPayload(dj.id, joiner.id, transfer), dj.next(FileRequestPayload.class));
            dj.send(new SyncFileStartPayload(joiner.id, FORGED, transfer, "wav", 3));
            dj.send(new SyncFileChunkPayload(joiner.id, transfer, 0, new byte[3]));
            assertEquals(new SyncFileStartPayload(joiner.id, dj.id, transfer, "wav", 3), joiner.next(SyncFileStartPayload.class));
            assertEquals(transfer, joiner.next(SyncFileChunkPayload.class).transferId());
            // Each receivedNone waits 300 ms, and && stops at the first false; the DJ must not get
            // its own chunk back either.
            assertTrue(bystander.receivedNone(SyncReplyPayload.class) && bystander.receivedNone(FileRequestPayload.class)
                    && bystander.receivedNone(SyncFileStartPayload.class) && bystander.receivedNone(SyncFileChunkPayload.class)
                    && dj.receivedNone(SyncFileChunkPayload.class));
        }
    }

    @Test
    void s4ALeavingPlayerIsStoppedForEveryoneElse() throws Exception {
        try (Game.Bare stays = new Game.Bare("Stays")) {
            // Opened outside the try block because closing it is the step under test.
            Game.Bare leaves = new Game.Bare("Leaves");
            leaves.close();
            // The remaining player must be told to stop the leaver's track.
            assertEquals(new StopTrackPayload(leaves.id), stays.next(StopTrackPayload.class));
        }
    }
}
