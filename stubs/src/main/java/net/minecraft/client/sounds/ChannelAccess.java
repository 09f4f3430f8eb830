// Stand-in for Minecraft's ChannelAccess: handles to the channels of playing sounds.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        /**
         * Runs now, locked; Minecraft queues it on the sound thread.
         */
        public void execute(Consumer<Channel> action) {
            synchronized (channel) {
                action.accept(channel);
            }
        }

        public boolean isStopped() {
            return channel.stopped();
        }

        public Channel channel() {
            return channel;
        }
    }
}
