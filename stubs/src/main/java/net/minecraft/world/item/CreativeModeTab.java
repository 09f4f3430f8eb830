// Stand-in for Minecraft's CreativeModeTab: only its output.
package net.minecraft.world.item;

public class CreativeModeTab {
    public interface Output {
        void accept(ItemLike item);
    }
}
