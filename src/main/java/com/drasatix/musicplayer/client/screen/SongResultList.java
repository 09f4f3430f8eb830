/*
 * Shows song results as a scrolling list of card rows, each with a thumbnail, title, channel and
 * duration, source, and a favourite star. A screen fills it through addSong and empties it with
 * clearSongs, and each Entry wraps one SongResult. Drawing in extractContent records where the
 * star was placed, and mouseClicked reads that spot back to choose between toggling a favourite
 * through FavouritesManager and starting playback. Play clicks share one static cooldown across
 * every list. Local files go through MusicPlayerAudioManager, and other sources are sent to the
 * server as a PlayTrackPayload.
 */
package com.drasatix.musicplayer.client.screen;

import com.drasatix.musicplayer.client.FavouritesManager;
import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.client.texture.ThumbnailManager;
import com.drasatix.musicplayer.network.PlayTrackPayload;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SongResultList extends ObjectSelectionList<SongResultList.Entry>
{
    private static final Identifier STAR_ICON = Identifier.fromNamespaceAndPath("musicplayer", "textures/gui/star_icon.png");
    private static final Identifier LOCAL_ICON = Identifier.fromNamespaceAndPath("musicplayer", "textures/gui/local_icon.png");
    private static final int STAR_SIZE = 12;
    private static final int STAR_MARGIN = 6;
    /**
     * Both values are ARGB tints passed to the star blit: the unfavourited star is drawn in
     * translucent black, the favourited one fully opaque.
     */
    private static final int UNFAVOURITED_COLOR = 0xA8000000;
    private static final int FAVOURITED_COLOR = 0xFFFFD700;

    /**
     * When set, an entry whose star click leaves the song unfavourited is removed from this list
     * at once.
     */
    private final boolean isFavouritesList;
    /**
     * Optional hook run after every star toggle; it may stay null, which mouseClicked checks.
     */
    private Runnable onFavouriteToggled;

    public SongResultList(final Minecraft minecraft, final int width, final int height, final int y0, final int itemHeight)
    {
        this(minecraft, width, height, y0, itemHeight, false);
    }

    public SongResultList(final Minecraft minecraft, final int width, final int height, final int y0, final int itemHeight, final boolean isFavouritesList)
    {
        super(minecraft, width, height, y0, itemHeight);
        this.isFavouritesList = isFavouritesList;
    }

    public void setOnFavouriteToggled(final Runnable callback)
    {
        this.onFavouriteToggled = callback;
    }

    /**
     * The three empty overrides turn off the default list background, row separators and selection
     * outline; the selected row is marked instead by the brighter border drawn in
     * Entry.extractContent.
     */
    @Override
    protected void extractListBackground(final GuiGraphicsExtractor graphics)
    {
    }

    @Override
    protected void extractListSeparators(final GuiGraphicsExtractor graphics)
    {
    }

    @Override
    protected void extractSelection(final GuiGraphicsExtractor graphics, final Entry entry, final int outlineColor)
    {
    }

    /**
     * Draws a translucent track over the full list height and outlines it, then adds the
     * near-opaque scroller only when scrollable() reports the list can scroll, so a short list
     * shows an empty track.
     */
    @Override
    protected void extractScrollbar(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY)
    {
        final int scrollbarX = this.scrollBarX();
        final int scrollerHeight = this.scrollerHeight();
        final int scrollerY = this.scrollBarY();
        final int width = this.scrollbarWidth();
        
        graphics.fill(scrollbarX, this.getY(), scrollbarX + width, this.getBottom(), 0xA8000000);
        graphics.outline(scrollbarX, this.getY(), width, this.getHeight(), 0xA8FFFFFF);
        
        if (this.scrollable()) {
            graphics.fill(scrollbarX, scrollerY, scrollbarX + width, scrollerY + scrollerHeight, 0xF2FFFFFF);
        }
    }

    /**
     * Rows start flush with the list's left edge instead of being centred.
     */
    @Override
    public int getRowLeft() { return this.getX(); }

    // Reserve space on the right for the scrollbar so it doesn't overlap the cards
    @Override
    public int getRowWidth() { return this.width - this.scrollbarWidth() * 2 - 2; }

    public void clearSongs()
    {
        this.clearEntries();
    }

    /**
     * Static, so one timestamp throttles play requests from every list and entry; it starts at 0,
     * so the first click passes.
     */
    private static long lastPlayRequestTime = 0;
    private static final long PLAY_REQUEST_COOLDOWN_MS = 1000; // 1 second

    /**
     * Non-static inner class, so each entry can reach its owning list's selection, children,
     * favourites flag and callback.
     */
    public class Entry extends ObjectSelectionList.Entry<Entry>
    {
        private final SongResult result;
        /**
         * Top-left corner of the star as last drawn; it stays 0 until extractContent runs, so
         * hit-testing depends on the entry having been drawn at its current position.
         */
        private int lastStarX;
        private int lastStarY;

        /**
         * Half-open 12-pixel square: with the star at (270, 10), x values 270 through 281 hit and
         * 282 misses.
         */
        private boolean isOverStar(final double mouseX, final double mouseY)
        {
            return mouseX >= this.lastStarX && mouseX < this.lastStarX + STAR_SIZE
                    && mouseY >= this.lastStarY && mouseY < this.lastStarY + STAR_SIZE;
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick)
        {
            // Star clicks are handled first and return before the cooldown check, so toggling a
            // favourite is never throttled and never starts playback.
            if (this.isOverStar(event.x(), event.y()))
            {
                final boolean nowFavourited = FavouritesManager.toggle(this.result);

                // If we're on the favourites list and the song was just unfavourited,
                // remove it from the visible list immediately so the UI feels responsive.
                if (isFavouritesList && !nowFavourited)
                    SongResultList.this.children().remove(this);

                // The row is removed before the callback runs, so a listener already sees the list
                // without it.
                if (SongResultList.this.onFavouriteToggled != null)
                    SongResultList.this.onFavouriteToggled.run();

                return true;
            }

            // Debounce play requests
            final long now = System.currentTimeMillis();
            // A click less than 1000 ms after the last accepted one is used up without selecting
            // or playing: after a click accepted at 5000, a click at 5600 is dropped and one at
            // 6000 passes.
            if (now - lastPlayRequestTime < PLAY_REQUEST_COOLDOWN_MS)
                return true;
            // Only accepted clicks move the timestamp, so rapid clicking cannot stretch the wait.
            lastPlayRequestTime = now;

            // The row is selected before the request is sent, which gives it the white border; a
            // source of exactly "Local" treats the uri as a client file path, and any other source
            // sends the uri to the server.
            SongResultList.this.setSelected(this);
            
            // Check if this is a local file
            if ("Local".equals(result.source())) {
                // For local files, use the file path to load from client
                MusicPlayerAudioManager.sendLocalTrackToServer(Path.of(result.uri()));
            } else {
                // For remote tracks, send the URI to the server
                ClientPlayNetworking.send(new PlayTrackPayload(result.uri(), new UUID(0L, 0L)));
            }
            return true;
        }

        public Entry(final SongResult result)
        {
            this.result = result;
        }

        /**
         * Insets the card by 2 pixels at top and bottom: with a 40-pixel row the card is 36 high,
         * the square thumbnail is 28 with a 4-pixel inset, and text starts 8 pixels to its right.
         */
        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float a)
        {
            final int fullY = this.getY();
            final int fullHeight = this.getHeight();
            final boolean selected = SongResultList.this.getSelected() == this;

            // Inset the card from the row bounds so it doesn't touch neighbours / scrollbar
            final int gap = 4;
            final int x = this.getX();
            final int y = fullY + gap / 2;
            final int width = SongResultList.this.getRowWidth();
            final int height = fullHeight - gap;

            final int bgColor = hovered ? 0xA83A3F4B : 0xA8000000;
            graphics.fill(x, y, x + width, y + height, bgColor);

            final int borderColor = selected ? 0xFFFFFFFF : 0xA8FFFFFF;
            graphics.outline(x, y, width, height, borderColor);

            final int thumbSize = height - 8;
            final int thumbX = x + 4;
            final int thumbY = y + 4;

            // Local tracks look up their thumbnail by a key built from the file uri, others by
            // artwork URL; with no texture, local rows fall back to LOCAL_ICON and remote rows to
            // a dark square.
            final boolean isLocal = "Local".equals(this.result.source());
            final String thumbKey = isLocal ? ThumbnailManager.localKey(this.result.uri())
                                             : this.result.artworkUrl();
            final Identifier thumbnailTexture =
                    thumbKey != null
                            ? ThumbnailManager.get(thumbKey)
                            : null;
            if (thumbnailTexture != null)
                graphics.blit(RenderPipelines.GUI_TEXTURED, thumbnailTexture, thumbX, thumbY, 0.0F, 0.0F, thumbSize, thumbSize, thumbSize, thumbSize);
            else if (isLocal)
                graphics.blit(RenderPipelines.GUI_TEXTURED, LOCAL_ICON, thumbX, thumbY, 0.0F, 0.0F, thumbSize, thumbSize, thumbSize, thumbSize);
            else
                graphics.fill(thumbX, thumbY, thumbX + thumbSize, thumbY + thumbSize, 0xFF15171C);

            // For a card at x 0 with width 286 and a 28-pixel thumb, textX is 40 and the title
            // gets 286 - 4 - 12 - 6 - 40 = 224 pixels; only the title is cut to fit, not the two
            // lines below it.
            final int textX = thumbX + thumbSize + 8;
            // Reserve space for star + its margin + right breathing room
            final int maxTextWidth = (x + width) - 4 - STAR_SIZE - STAR_MARGIN - textX;
            final Font font = SongResultList.this.minecraft.font;
            
            final String title = font.plainSubstrByWidth(this.result.title(), maxTextWidth);
            graphics.text(font, title, textX, y + 6, 0xFFFFFFFF);

            // The second and third lines sit lineHeight + 2 pixels apart below the title.
            final String subLine = this.result.channel() + "    " + this.result.duration();
            graphics.text(font, subLine, textX, y + 6 + font.lineHeight + 2, 0xFFAAAAAA);
            
            final String source = this.result.source();
            graphics.text(font, source, textX, y + 6 + (font.lineHeight + 2) * 2, 0xFFAAAAAA);

            // Anchor filled star to top-right of the card with consistent margin
            this.lastStarX = x + width - STAR_MARGIN - STAR_SIZE;
            // This position is kept for isOverStar, so a scrolled row is hit-tested where it was
            // last drawn.
            this.lastStarY = y + STAR_MARGIN;
            // Favourite state is read on every draw, so a toggle made elsewhere shows on the next
            // frame.
            final boolean favourited = FavouritesManager.isFavourited(this.result.uri());
            final int fillColor = favourited ? FAVOURITED_COLOR : UNFAVOURITED_COLOR;

            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    STAR_ICON,
                    this.lastStarX, this.lastStarY,
                    0.0F, 0.0F,
                    STAR_SIZE, STAR_SIZE, STAR_SIZE, STAR_SIZE,
                    fillColor
            );
        }

        @Override
        public Component getNarration()
        {
            return Component.literal(this.result.title());
        }
    }

    /**
     * Appends in call order; adding the same SongResult twice gives two independent rows.
     */
    public void addSong(final SongResult result)
    {
        this.addEntry(new Entry(result));
    }
}
