/*
 * Creates the single Music Player item, which stacks to one, and registers it in the item registry
 * under the same key its properties carry. register must run during startup before the item is
 * used.
 */
package com.drasatix.musicplayer.item;

import com.drasatix.musicplayer.MusicPlayer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public class ModItems {
    private static final ResourceKey<Item> MUSIC_PLAYER_KEY = ResourceKey.create(Registries.ITEM, MusicPlayer.id("music_player"));

    public static final Item MUSIC_PLAYER_ITEM = new MusicPlayerItem(new Item.Properties().setId(MUSIC_PLAYER_KEY).stacksTo(1));

    public static void register() {
        Registry.register(BuiltInRegistries.ITEM, MUSIC_PLAYER_KEY, MUSIC_PLAYER_ITEM);
    }
}
