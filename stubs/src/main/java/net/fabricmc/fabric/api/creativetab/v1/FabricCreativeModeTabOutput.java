// Stand-in for Fabric API's FabricCreativeModeTabOutput: collects a tab's items.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;

public class FabricCreativeModeTabOutput implements CreativeModeTab.Output {
    private final List<Item> displayItems = new ArrayList<>();

    @Override
    public void accept(ItemLike item) {
        // Only the Item is kept, while Fabric's output keeps ItemStacks.
        displayItems.add(item.asItem());
    }

    public List<Item> getDisplayItems() {
        return displayItems;
    }
}
