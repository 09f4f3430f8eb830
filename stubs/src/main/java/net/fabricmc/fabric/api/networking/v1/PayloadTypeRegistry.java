// Stand-in for Fabric API's PayloadTypeRegistry: the codecs that put payloads on the wire, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
    }

    public boolean contains(Identifier id) {
        return codecs.containsKey(id);
    }

    /**
     * Fabric API's registry has no encode or decode. Here a payload becomes bytes through the
     * codec registered for its id in this direction, and decoding refuses unknown ids and leftover
     * bytes.
     */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        var codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for this direction");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        return ByteBufUtil.getBytes(buf.unwrap());
    }

    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unknown payload " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        CustomPacketPayload payload = (CustomPacketPayload) codec.decode(buf);
        if (buf.unwrap().isReadable()) throw new IllegalStateException("Payload " + id + " left " + buf.unwrap().readableBytes() + " bytes unread");
        return payload;
    }
}
