// Stand-in for Minecraft's FriendlyByteBuf: the reads and writes the mod uses, over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Minecraft's FriendlyByteBuf extends ByteBuf itself; this one only wraps a ByteBuf, so any
 * ByteBuf method not shown here has to go through unwrap().
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() { return source; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) {
        if (s.length() > 32767) throw new IllegalStateException("String too big (was " + s.length() + " characters, max 32767)");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * No length cap applies when reading here, while Minecraft's readUtf rejects strings longer
     * than 32767 characters.
     */
    public String readUtf() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length > source.readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
    public FriendlyByteBuf readBytes(byte[] bytes) { source.readBytes(bytes); return this; }
}
