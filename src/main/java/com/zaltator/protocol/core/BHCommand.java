package com.zaltator.protocol.core;

import com.zaltator.protocol.core.interfaces.ICommandCallback;

/**
 * One command for the watch: its operation id, payload and the callback for the watch's reply.
 * Packet written to the watch: HEADER, operation id, payload length, payload.
 */
public class BHCommand {
    public static final byte HEADER = (byte) 0xAB;

    public final int operationId;
    public final byte[] payload;
    public final ICommandCallback callback;
    /** addCommand's first argument, kept while the command waits in the queue. */
    int type;

    BHCommand(int operationId, byte[] payload, ICommandCallback callback) {
        this.operationId = operationId;
        this.payload = payload == null ? new byte[0] : payload;
        this.callback = callback;
    }

    public byte[] toPacket() {
        byte[] packet = new byte[3 + payload.length];
        packet[0] = HEADER;
        packet[1] = (byte) operationId;
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        return packet;
    }
}
