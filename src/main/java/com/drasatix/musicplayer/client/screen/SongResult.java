/*
 * Immutable value holding six text fields for one song; duration is stored as text, not a number.
 */
package com.drasatix.musicplayer.client.screen;

public record SongResult(
        String title,
        String channel,
        String duration,
        String source,
        String artworkUrl,
        String uri
) {}
