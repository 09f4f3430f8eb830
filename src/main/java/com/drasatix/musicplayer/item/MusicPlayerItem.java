package com.drasatix.musicplayer.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Using the item opens the Music Player screen on the client; the client part hands in how.
 */
public class MusicPlayerItem extends Item {
    private static Runnable screenOpener;

    public MusicPlayerItem(Properties properties) {
        super(properties);
    }

    public static void setScreenOpener(Runnable opener) {
        screenOpener = opener;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() && screenOpener != null) {
            screenOpener.run();
        }
        return InteractionResult.SUCCESS;
    }
}
