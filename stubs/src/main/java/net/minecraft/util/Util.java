// Stand-in for Minecraft's Util: opening a file logs the path it was given.
package net.minecraft.util;

import java.io.File;

import net.minecraft.client.Minecraft;

public class Util {
    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openFile(File file) {
            Minecraft.LOGGER.info("Opening " + file.getAbsolutePath());
        }
    }
}
