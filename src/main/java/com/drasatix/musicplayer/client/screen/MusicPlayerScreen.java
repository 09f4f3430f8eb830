/*
 * Shows a client-side music player screen with three tabs: online search, songs from a local
 * folder, and favourites. init computes every layout coordinate, rebuilds the edit boxes and song
 * lists, and then re-applies the current tab. applyTab decides which of those widgets are
 * registered. Search and folder-scan results come back through callbacks that hop onto the client
 * thread with minecraft.execute before touching any list. The pause button, progress bar, volume
 * slider, tabs and Local buttons are not widgets: they are drawn in extractRenderState and
 * hit-tested in the mouse handlers. Both sides use the same coordinates that init stores.
 */
package com.drasatix.musicplayer.client.screen;

import com.drasatix.musicplayer.MusicPlayer;
import com.drasatix.musicplayer.client.FavouritesManager;
import com.drasatix.musicplayer.client.audio.MusicPlayerAudioManager;
import com.drasatix.musicplayer.client.audio.MusicPlayerSound;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Every coordinate field is written by init and read by both the mouse handlers and
 * extractRenderState, so init must run before any input or drawing.
 */
public class MusicPlayerScreen extends Screen {

    private static final Identifier PLAY_ICON = Identifier.fromNamespaceAndPath("musicplayer", "textures/gui/play_icon.png");
    private static final Identifier PAUSE_ICON = Identifier.fromNamespaceAndPath("musicplayer", "textures/gui/paused_icon.png");
    private static final Identifier VOLUME_ICON = Identifier.fromNamespaceAndPath("musicplayer", "textures/gui/volume_icon.png");

    private static final int BUTTON_SIZE = 20;
    private static final int TAB_HEIGHT = 18;
    private static final int LOCAL_BUTTON_HEIGHT = 20;
    private static final int VOLUME_ICON_SIZE = 16;
    private static final int VOLUME_SLIDER_WIDTH = 80;
    private static final int SLIDER_HEIGHT = 4;
    private static final int SLIDER_HANDLE_WIDTH = 3;
    private static final int SLIDER_HANDLE_HEIGHT = 10;
    /**
     * The progress bar's left edge comes from this fixed width rather than from the measured time
     * text, so the bar does not shift as the text length changes.
     */
    private static final int TIME_TEXT_RESERVED_WIDTH = 74;
    private static final int BAR_GAP = 4;
    private static final int BAR_PADDING = 8;

    private enum Tab { SEARCH, LOCAL, FAVOURITES }
    /**
     * Kept across re-init, because init ends by calling applyTab with this value.
     */
    private Tab currentTab = Tab.SEARCH;

    private EditBox searchBox;
    private EditBox favouritesSearchBox;
    /**
     * Top of all three song lists, and the anchor for the "No matches" text.
     */
    private int listTop;
    private SongResultList resultList;
    // Keeps the last search results in order so they can be restored when the screen is re-initialised.
    private final List<SongResult> lastSearchResults = new ArrayList<>();
    private SongResultList localResultList;
    private SongResultList favouritesResultList;

    private int boxX;
    private int boxWidth;
    private int boxY;
    private int pauseButtonX, pauseButtonY;
    private int tabY;
    private int tabSearchX, tabSearchWidth;
    private int tabLocalX, tabLocalWidth;
    private int tabFavouritesX, tabFavouritesWidth;
    private int openFolderButtonX, openFolderButtonY, openFolderButtonWidth;
    private int refreshButtonX, refreshButtonY, refreshButtonWidth;
    private int progressBoxX, progressBoxWidth;
    private int volumeBoxX, volumeBoxWidth;
    private int timeTextX, controlsCenterY, progressBarX, progressBarY, progressBarWidth;
    private int volumeIconX, volumeIconY, volumeSliderX;

    /**
     * Set only by a press on a slider, and cleared for both sliders on any mouse release.
     */
    private boolean draggingProgress = false;
    private boolean draggingVolume = false;
    /**
     * A 0–1 position held during a progress drag; it drives the drawn handle and time, and is sent
     * as a seek only on release.
     */
    private float dragProgressFraction = 0f;

    public MusicPlayerScreen() {
        super(Component.literal("Music Player"));
    }

    @Override
    protected void init() {
        super.init();

        // A 300-pixel-wide window gives boxWidth 260 and boxX 20; at 600 pixels the cap applies,
        // giving 400 and 100.
        boxWidth = Math.min(this.width - 40, 400);
        boxX = (this.width - boxWidth) / 2;
        tabY = 40;
        tabSearchWidth = boxWidth / 3;
        tabLocalWidth = boxWidth / 3;
        // The favourites tab takes the rounding remainder, so the three tabs exactly fill the box:
        // 400 splits as 133, 133 and 134.
        tabFavouritesWidth = boxWidth - tabSearchWidth - tabLocalWidth;
        tabSearchX = boxX;
        tabLocalX = boxX + tabSearchWidth;
        tabFavouritesX = tabLocalX + tabLocalWidth;

        // Shared sub-row: holds the search EditBox (Search/Favourites tabs) or the Open Folder + Refresh
        // buttons (Local Files tab). Aligned with the start of the song list below.
        int searchPadding = 6;
        // With tabY 40 this is 40 + 18 + 4 = 62, the top of the shared search/buttons sub-row.
        boxY = tabY + TAB_HEIGHT + 4;
        int searchHeight = 20;
        // Centres an 8-pixel-high line of text in the 20-pixel row: 62 + 6 = 68.
        int searchTextY = boxY + (searchHeight - 8) / 2;

        pauseButtonX = boxX;
        // The pause row sits 2 pixels under the 20-pixel sub-row, at 84.
        pauseButtonY = boxY + searchHeight + 2;

        // Everything in the pause row (pause button, time, bar, volume icon, slider) shares one
        // vertical center, taken from the middle of the pause button.
        controlsCenterY = pauseButtonY + BUTTON_SIZE / 2;
        // With the row at 84, the centre is 94 and the 4-pixel tracks start at 92.
        progressBarY = controlsCenterY - SLIDER_HEIGHT / 2;

        // Volume box (slim) on the right edge, progress box fills the rest.
        volumeBoxWidth = BAR_PADDING + VOLUME_ICON_SIZE + BAR_GAP + 2 + VOLUME_SLIDER_WIDTH + BAR_PADDING;
        volumeBoxX = boxX + boxWidth - volumeBoxWidth;
        progressBoxX = pauseButtonX + BUTTON_SIZE + BAR_GAP;
        // With boxX 100 and boxWidth 400, the volume box starts at 382, the progress box at 124,
        // and the progress box is 382 − 4 − 124 = 254 wide.
        progressBoxWidth = volumeBoxX - BAR_GAP - progressBoxX;

        timeTextX = progressBoxX + BAR_PADDING;
        progressBarX = timeTextX + TIME_TEXT_RESERVED_WIDTH + BAR_PADDING;
        // Continuing the example, timeTextX is 132, the bar starts at 214, and it is 124 + 254 − 8
        // − 214 = 156 wide; on narrow windows it can reach zero or below, which updateProgressDrag
        // checks.
        progressBarWidth = (progressBoxX + progressBoxWidth - BAR_PADDING) - progressBarX;

        volumeIconX = volumeBoxX + BAR_PADDING;
        volumeIconY = controlsCenterY - VOLUME_ICON_SIZE / 2;
        // In the example the icon is at 390, the slider at 412 ending at 492, leaving the 8-pixel
        // padding before the box edge at 500.
        volumeSliderX = volumeIconX + VOLUME_ICON_SIZE + BAR_GAP + 2;

        // Continuing the example, 84 + 20 + 8 = 112; lists then fill down to 20 pixels above the
        // screen bottom.
        listTop = pauseButtonY + BUTTON_SIZE + 8;
        int listHeight = this.height - listTop - 20;

        // Read from the old box before it is replaced; on the first init there is no box, so the
        // text starts empty.
        String savedSearch = searchBox != null ? searchBox.getValue() : "";
        searchBox = new EditBox(this.font, boxX + searchPadding, searchTextY, boxWidth - searchPadding, 9, Component.literal("Search Song"));
        searchBox.setHint(Component.literal("Search Song"));
        searchBox.setMaxLength(256);
        searchBox.setBordered(false);
        searchBox.setValue(savedSearch);
        // The responder is attached after the saved text is restored, so restoring does not reach
        // onSearchChanged and start a new search.
        searchBox.setResponder(this::onSearchChanged);

        // Recreated empty on every init, so its rows have to be refilled from lastSearchResults
        // just below.
        resultList = new SongResultList(minecraft, boxWidth, listHeight, listTop, 48);
        resultList.setX(boxX);
        resultList.setOnFavouriteToggled(this::refreshFavouritesIfActive);
        // Rebuild entries from the stored search results so re-init (window resize) preserves state.
        for (SongResult r : lastSearchResults) resultList.addSong(r);

        // Local Files Open Folder + Refresh buttons split the sub-row that the search box
        // occupies on the other tabs, so each tab's controls align with the list below it.
        openFolderButtonWidth = (boxWidth - BAR_GAP) / 2;
        // With boxWidth 400 both buttons are 198 wide, and Refresh starts at 100 + 198 + 4 = 302.
        refreshButtonWidth = boxWidth - openFolderButtonWidth - BAR_GAP;
        openFolderButtonX = boxX;
        refreshButtonX = boxX + openFolderButtonWidth + BAR_GAP;
        openFolderButtonY = boxY;
        refreshButtonY = boxY;

        // Starts empty; applyTab rescans the folder when the Local tab is current.
        localResultList = new SongResultList(minecraft, boxWidth, listHeight, listTop, 48);
        localResultList.setX(boxX);
        localResultList.setOnFavouriteToggled(this::refreshFavouritesIfActive);

        String savedFavouritesSearch = favouritesSearchBox != null ? favouritesSearchBox.getValue() : "";
        favouritesSearchBox = new EditBox(this.font, boxX + searchPadding, searchTextY, boxWidth - searchPadding, 9, Component.literal("Search Favourites"));
        favouritesSearchBox.setHint(Component.literal("Search Favourites"));
        favouritesSearchBox.setMaxLength(256);
        favouritesSearchBox.setBordered(false);
        favouritesSearchBox.setValue(savedFavouritesSearch);
        // Filter the favourites list in place on every change.
        favouritesSearchBox.setResponder(value -> refreshFavourites());

        favouritesResultList = new SongResultList(minecraft, boxWidth, listHeight, listTop, 48, true);
        favouritesResultList.setX(boxX);
        // Visible favourites change when a row is un-favourited; repopulate.
        favouritesResultList.setOnFavouriteToggled(this::refreshFavouritesIfActive);

        // Re-apply the current tab so re-init after resize keeps widgets in the right place.
        applyTab(currentTab);
    }

    /**
     * Removes all five tab widgets before adding the chosen tab's, so nothing is registered twice
     * and hidden tabs get no input or drawing.
     */
    private void applyTab(Tab tab) {
        currentTab = tab;

        removeWidget(searchBox);
        removeWidget(resultList);
        removeWidget(localResultList);
        removeWidget(favouritesResultList);
        removeWidget(favouritesSearchBox);

        if (tab == Tab.SEARCH) {
            addRenderableWidget(searchBox);
            // With an empty query the search list stays unregistered, leaving only the box.
            if (!searchBox.getValue().isBlank()) addRenderableWidget(resultList);
        } else if (tab == Tab.LOCAL) {
            addRenderableWidget(localResultList);
            // Every switch to this tab, and every re-init while on it, starts a new folder scan.
            refreshLocalSongs();
        } else {
            addRenderableWidget(favouritesSearchBox);
            addRenderableWidget(favouritesResultList);
            refreshFavourites();
        }
    }

    /**
     * Clears at once so stale rows vanish while scanning; the callback clears again before
     * filling, so the last scan to answer decides the contents. Local rows carry the source
     * "Local" and no artwork.
     */
    private void refreshLocalSongs() {
        localResultList.clearSongs();
        MusicPlayerAudioManager.scanLocalFolder(
                tracks -> minecraft.execute(() -> {
                    localResultList.clearSongs();
                    for (AudioTrack track : tracks) {
                        AudioTrackInfo info = track.getInfo();
                        String duration = formatDuration(track.getDuration());
                        localResultList.addSong(new SongResult(info.title, info.author, duration, "Local", null, info.uri));
                    }
                    // Registers the list only while its tab is shown and only if it is not already a
                    // child, so it is never added twice.
                    if (currentTab == Tab.LOCAL && !children().contains(localResultList)) addRenderableWidget(localResultList);
                }),
                error -> minecraft.execute(() ->
                        MusicPlayer.LOGGER.error("Local folder scan failed: " + error))
        );
    }

    // Repopulate the favourites list, filtered by the current query. Matches the
    // search box text against title, channel/author and source — favourites come from any source.
    private void refreshFavourites() {
        favouritesResultList.clearSongs();
        // Trimmed and lower-cased once; a blank query keeps every favourite, and " Lo " becomes
        // "lo", which matches a source of "Local".
        String query = favouritesSearchBox.getValue().trim().toLowerCase(Locale.ROOT);
        for (SongResult song : FavouritesManager.getAll()) {
            if (!query.isEmpty() && !matchesQuery(song, query)) continue;
            favouritesResultList.addSong(song);
        }
    }

    /**
     * Passes if any one of the three fields contains the query.
     */
    private boolean matchesQuery(SongResult song, String lowerQuery) {
        return containsIgnoreCase(song.title(), lowerQuery)
                || containsIgnoreCase(song.channel(), lowerQuery)
                || containsIgnoreCase(song.source(), lowerQuery);
    }

    private boolean containsIgnoreCase(String field, String lowerQuery) {
        // A null field never matches; otherwise the field is lower-cased in the same root locale
        // as the query.
        return field != null && field.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    /**
     * Favourite toggles from any list only rebuild this list while its tab is shown; otherwise
     * applyTab rebuilds it when the tab opens.
     */
    private void refreshFavouritesIfActive() {
        if (currentTab == Tab.FAVOURITES) refreshFavourites();
    }

    /**
     * Clears the list and the saved results before each new search, so rows from an older query
     * are never kept alongside newer ones.
     */
    private void onSearchChanged(String query) {
        resultList.clearSongs();
        lastSearchResults.clear();
        if (query.isBlank()) {
            // A blank box hides the list; late answers for older queries are then dropped by the
            // query check in the callback.
            removeWidget(resultList);
            return;
        }
        MusicPlayerAudioManager.search(
                query,
                tracks -> minecraft.execute(() -> {
                    // Searches run at each keystroke and may answer out of order: only the box's
                    // current query may fill the list.
                    if (!query.equals(searchBox.getValue())) return;
                    // Cleared again in case an earlier answer for this same text already filled
                    // the list.
                    resultList.clearSongs();
                    lastSearchResults.clear();
                    for (AudioTrack track : tracks) {
                        AudioTrackInfo info = track.getInfo();
                        String duration = formatDuration(track.getDuration());
                        // Derive the provider label from the track's class name.
                        String source = track.getClass().getSimpleName().contains("Youtube") ? "YouTube" : "SoundCloud";
                        SongResult result = new SongResult(info.title, info.author, duration, source, info.artworkUrl, info.uri);
                        lastSearchResults.add(result);
                        resultList.addSong(result);
                    }
                    // Registered only if the Search tab is still shown and the list is not already
                    // a child.
                    if (currentTab == Tab.SEARCH && !children().contains(resultList)) addRenderableWidget(resultList);
                }),
                error -> minecraft.execute(() ->
                        MusicPlayer.LOGGER.error("Search failed: " + error))
        );
    }

    /**
     * Drops partial seconds: 125,400 ms gives 125 s, then 2 minutes and 5 seconds, shown as
     * "2:05".
     */
    private String formatDuration(long ms) {
        long totalSec = ms / 1000;
        long min = totalSec / 60;
        long sec = totalSec % 60;
        return String.format("%d:%02d", min, sec);
    }

    // The local client's own sound — null if no player is loaded yet.
    private MusicPlayerSound getLocalSound() {
        if (this.minecraft.player == null) return null;
        return MusicPlayerAudioManager.getSoundFor(this.minecraft.player.getUUID());
    }

    private float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private void updateProgressDrag(double mouseX) {
        if (progressBarWidth <= 0) return;
        // With the bar at 214, width 156 and the mouse at 292, the fraction is 78 / 156 = 0.5;
        // points outside the bar clamp to 0 or 1.
        dragProgressFraction = clamp01((float) (mouseX - progressBarX) / progressBarWidth);
    }

    private void setVolumeFromMouseX(double mouseX) {
        // With the slider at 412 and the mouse at 432, the fraction is 20 / 80 = 0.25, so the
        // volume becomes 25 percent. Unlike progress, the volume is applied on every move.
        float fraction = clamp01((float) (mouseX - volumeSliderX) / VOLUME_SLIDER_WIDTH);
        MusicPlayerAudioManager.setLocalVolume(Math.round(fraction * 100f));
    }

    /**
     * The hit zone reaches 4 pixels above and below the 4-pixel track, making it 12 pixels tall;
     * the volume slider uses the same rows.
     */
    private boolean isOverProgressBar(double mouseX, double mouseY) {
        return mouseX >= progressBarX && mouseX < progressBarX + progressBarWidth &&
                mouseY >= progressBarY - 4 && mouseY < progressBarY + SLIDER_HEIGHT + 4;
    }

    private boolean isOverVolumeSlider(double mouseX, double mouseY) {
        return mouseX >= volumeSliderX && mouseX < volumeSliderX + VOLUME_SLIDER_WIDTH &&
                mouseY >= progressBarY - 4 && mouseY < progressBarY + SLIDER_HEIGHT + 4;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Timing start for the log line written after a pause toggle.
        long mouseClickStart = System.currentTimeMillis();
        double clickX = event.x();
        double clickY = event.y();

        if (clickX >= pauseButtonX && clickX < pauseButtonX + BUTTON_SIZE &&
                clickY >= pauseButtonY && clickY < pauseButtonY + BUTTON_SIZE) {
            MusicPlayer.LOGGER.info("Button click detected");
            MusicPlayerAudioManager.requestPauseToggle();
            MusicPlayer.LOGGER.info("mouseClicked handler total: " + (System.currentTimeMillis() - mouseClickStart) + "ms");
            return true;
        }

        // The progress drag starts only while the local player has a sound; otherwise the click
        // falls through to the later checks.
        if (isOverProgressBar(clickX, clickY) && getLocalSound() != null) {
            draggingProgress = true;
            updateProgressDrag(clickX);
            return true;
        }

        if (isOverVolumeSlider(clickX, clickY)) {
            draggingVolume = true;
            setVolumeFromMouseX(clickX);
            return true;
        }

        // Clicking the tab that is already active falls through to the checks below and then to
        // the registered widgets.
        if (clickY >= tabY && clickY < tabY + TAB_HEIGHT) {
            if (clickX >= tabSearchX && clickX < tabSearchX + tabSearchWidth && currentTab != Tab.SEARCH) {
                applyTab(Tab.SEARCH);
                return true;
            }
            if (clickX >= tabLocalX && clickX < tabLocalX + tabLocalWidth && currentTab != Tab.LOCAL) {
                applyTab(Tab.LOCAL);
                return true;
            }
            if (clickX >= tabFavouritesX && clickX < tabFavouritesX + tabFavouritesWidth && currentTab != Tab.FAVOURITES) {
                applyTab(Tab.FAVOURITES);
                return true;
            }
        }

        // The Local buttons are drawn by hand rather than registered as widgets, so they are
        // hit-tested here and only on their own tab.
        if (currentTab == Tab.LOCAL) {
            if (clickX >= openFolderButtonX && clickX < openFolderButtonX + openFolderButtonWidth &&
                    clickY >= openFolderButtonY && clickY < openFolderButtonY + LOCAL_BUTTON_HEIGHT) {
                Util.getPlatform().openFile(MusicPlayerAudioManager.getLocalFolder().toFile());
                return true;
            }
            if (clickX >= refreshButtonX && clickX < refreshButtonX + refreshButtonWidth &&
                    clickY >= refreshButtonY && clickY < refreshButtonY + LOCAL_BUTTON_HEIGHT) {
                refreshLocalSongs();
                return true;
            }
        }

        // Anything not handled above goes to the registered edit box and list widgets.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only the flags are checked here, so a drag keeps updating even after the pointer leaves
        // the slider.
        if (draggingProgress) {
            updateProgressDrag(event.x());
            return true;
        }
        if (draggingVolume) {
            setVolumeFromMouseX(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A single seek is sent at release: a fraction of 0.5 on a 200,000 ms track seeks to
        // 100,000 ms. If the sound is gone or its duration is unknown, the drag is dropped.
        if (draggingProgress) {
            MusicPlayerSound sound = getLocalSound();
            if (sound != null && sound.getDurationMillis() > 0) {
                MusicPlayerAudioManager.requestSeek((long) (dragProgressFraction * sound.getDurationMillis()));
            }
        }
        // Both flags are cleared on every release, whichever slider was held.
        draggingProgress = false;
        draggingVolume = false;
        return super.mouseReleased(event);
    }

    /**
     * Drawing order matters: tab strip and sub-row fill first, then the registered widgets over
     * them, then the player controls and Local buttons on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Tab strip — three tabs sharing the row, active one highlighted.
        int activeTabBg = 0xA84A148C;
        int inactiveTabBg = 0xA8000000;
        int tabBorder = 0xA8FFFFFF;

        guiGraphics.fill(tabSearchX, tabY, tabSearchX + tabSearchWidth, tabY + TAB_HEIGHT, currentTab == Tab.SEARCH ? activeTabBg : inactiveTabBg);
        guiGraphics.fill(tabLocalX, tabY, tabLocalX + tabLocalWidth, tabY + TAB_HEIGHT, currentTab == Tab.LOCAL ? activeTabBg : inactiveTabBg);
        guiGraphics.fill(tabFavouritesX, tabY, tabFavouritesX + tabFavouritesWidth, tabY + TAB_HEIGHT, currentTab == Tab.FAVOURITES ? activeTabBg : inactiveTabBg);
        guiGraphics.outline(tabSearchX, tabY, tabSearchWidth, TAB_HEIGHT, tabBorder);
        guiGraphics.outline(tabLocalX, tabY, tabLocalWidth, TAB_HEIGHT, tabBorder);
        guiGraphics.outline(tabFavouritesX, tabY, tabFavouritesWidth, TAB_HEIGHT, tabBorder);
        guiGraphics.centeredText(this.font, Component.literal("Search"), tabSearchX + tabSearchWidth / 2, tabY + 5, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, Component.literal("Local Files"), tabLocalX + tabLocalWidth / 2, tabY + 5, 0xFFFFFFFF);
        guiGraphics.centeredText(this.font, Component.literal("Favourites"), tabFavouritesX + tabFavouritesWidth / 2, tabY + 5, 0xFFFFFFFF);

        // Shared sub-row background behind the Search or Favourites EditBox.
        if (currentTab == Tab.SEARCH || currentTab == Tab.FAVOURITES) {
            // Uses the same 20-pixel height as the search row laid out in init.
            guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + 20, 0xA8000000);
            guiGraphics.outline(boxX, boxY, boxWidth, 20, 0xA8FFFFFF);
        }

        // super.extractRenderState draws the EditBox / list widgets registered for this
        // tab, so the search/favourites box and list render above the row fill drawn above.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // Shown when the favourites filter matches nothing.
        if (currentTab == Tab.FAVOURITES && favouritesResultList.children().isEmpty() && !favouritesSearchBox.getValue().isBlank()) {
            guiGraphics.centeredText(this.font, Component.literal("No matches"), boxX + boxWidth / 2, listTop + 12, 0xFFAAAAAA);
        }

        guiGraphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);

        // Pause/Resume button
        MusicPlayerSound sound = getLocalSound();
        // A paused sound shows the play icon, and a playing or absent sound shows the pause icon.
        boolean paused = sound != null && sound.isUserPaused();
        Identifier icon = paused ? PLAY_ICON : PAUSE_ICON;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, pauseButtonX, pauseButtonY, 0.0F, 0.0F, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE);

        // Controls strip background (progress box and volume box)
        int controlsBg = 0xA8000000;
        int controlsBorder = 0xA8FFFFFF;
        guiGraphics.fill(progressBoxX, pauseButtonY, progressBoxX + progressBoxWidth, pauseButtonY + BUTTON_SIZE, controlsBg);
        guiGraphics.outline(progressBoxX, pauseButtonY, progressBoxWidth, BUTTON_SIZE, controlsBorder);
        guiGraphics.fill(volumeBoxX, pauseButtonY, volumeBoxX + volumeBoxWidth, pauseButtonY + BUTTON_SIZE, controlsBg);
        guiGraphics.outline(volumeBoxX, pauseButtonY, volumeBoxWidth, BUTTON_SIZE, controlsBorder);

        // Time display — reflect the in-drag position so the number tracks the handle.
        // Falls back to "0:00 / 0:00" until a track's duration is known.
        long posMs = sound != null ? sound.getPositionMillis() : 0;
        long durMs = sound != null ? sound.getDurationMillis() : 0;
        // During a drag the shown time follows the handle instead of the real playback position.
        long displayPosMs = draggingProgress ? (long) (dragProgressFraction * durMs) : posMs;
        String timeText = formatDuration(displayPosMs) + " / " + formatDuration(durMs);
        guiGraphics.text(this.font, timeText, timeTextX, controlsCenterY - this.font.lineHeight / 2, 0xFFFFFFFF);

        // Progress bar track
        guiGraphics.fill(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + SLIDER_HEIGHT, 0xA8FFFFFF);
        float progressFraction;
        if (draggingProgress) {
            progressFraction = dragProgressFraction;
        } else if (durMs > 0) {
            // Clamped so a position past the reported duration cannot overfill the track.
            progressFraction = clamp01((float) posMs / durMs);
        } else {
            progressFraction = 0f;
        }
        int progFilledWidth = (int) (progressBarWidth * progressFraction);
        guiGraphics.fill(progressBarX, progressBarY, progressBarX + progFilledWidth, progressBarY + SLIDER_HEIGHT, 0xFFFFFFFF);
        int progHandleY = controlsCenterY - SLIDER_HANDLE_HEIGHT / 2;
        // The 3-pixel handle starts 1 pixel left of the fill edge so it sits centred on it; at
        // zero it overhangs the track start by 1 pixel.
        int progHandleX = progressBarX + progFilledWidth - 1;
        guiGraphics.fill(progHandleX, progHandleY, progHandleX + SLIDER_HANDLE_WIDTH, progHandleY + SLIDER_HANDLE_HEIGHT, 0xFFFFFFFF);

        // Volume icon + slider
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, VOLUME_ICON, volumeIconX, volumeIconY, 0.0F, 0.0F, VOLUME_ICON_SIZE, VOLUME_ICON_SIZE, VOLUME_ICON_SIZE, VOLUME_ICON_SIZE);
        guiGraphics.fill(volumeSliderX, progressBarY, volumeSliderX + VOLUME_SLIDER_WIDTH, progressBarY + SLIDER_HEIGHT, 0xA8FFFFFF);
        // The percent is treated as 0–100: 25 percent fills 20 of the 80 pixels.
        int volFilledWidth = (int) (VOLUME_SLIDER_WIDTH * (MusicPlayerAudioManager.getLocalVolumePercent() / 100f));
        guiGraphics.fill(volumeSliderX, progressBarY, volumeSliderX + volFilledWidth, progressBarY + SLIDER_HEIGHT, 0xFFFFFFFF);
        int volHandleY = controlsCenterY - SLIDER_HANDLE_HEIGHT / 2;
        int volHandleX = volumeSliderX + volFilledWidth - 1;
        guiGraphics.fill(volHandleX, volHandleY, volHandleX + SLIDER_HANDLE_WIDTH, volHandleY + SLIDER_HANDLE_HEIGHT, 0xFFFFFFFF);

        // Drawn after the controls so the Local tab's button pair sits in the sub-row that the
        // edit boxes use on the other tabs.
        if (currentTab == Tab.LOCAL) {
            guiGraphics.fill(openFolderButtonX, openFolderButtonY, openFolderButtonX + openFolderButtonWidth, openFolderButtonY + LOCAL_BUTTON_HEIGHT, 0xA8000000);
            guiGraphics.outline(openFolderButtonX, openFolderButtonY, openFolderButtonWidth, LOCAL_BUTTON_HEIGHT, 0xA8FFFFFF);
            guiGraphics.centeredText(this.font, Component.literal("Open Folder"), openFolderButtonX + openFolderButtonWidth / 2, openFolderButtonY + 6, 0xFFFFFFFF);

            guiGraphics.fill(refreshButtonX, refreshButtonY, refreshButtonX + refreshButtonWidth, refreshButtonY + LOCAL_BUTTON_HEIGHT, 0xA8000000);
            guiGraphics.outline(refreshButtonX, refreshButtonY, refreshButtonWidth, LOCAL_BUTTON_HEIGHT, 0xA8FFFFFF);
            guiGraphics.centeredText(this.font, Component.literal("Refresh"), refreshButtonX + refreshButtonWidth / 2, refreshButtonY + 6, 0xFFFFFFFF);
        }
    }

    /**
     * Returning false keeps the game running behind the screen instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
