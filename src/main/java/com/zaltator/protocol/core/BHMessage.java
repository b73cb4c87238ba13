package com.zaltator.protocol.core;

/**
 * A watch's reply to a command: what = the operation id answered, arg3 = the result byte
 * (0 = ok), obj = the reply's data bytes (never null, maybe empty).
 */
public class BHMessage {
    public int what;
    public int arg3;
    public Object obj;

    /** Reply packet: HEADER, operation id, result, data length, data. Null when it is not one. */
    static BHMessage parse(byte[] packet) {
        if (packet == null || packet.length < 4 || packet[0] != BHCommand.HEADER
                || packet.length != 4 + (packet[3] & 0xFF)) {
            return null;
        }
        BHMessage message = new BHMessage();
        message.what = packet[1] & 0xFF;
        message.arg3 = packet[2];
        byte[] data = new byte[packet.length - 4];
        System.arraycopy(packet, 4, data, 0, data.length);
        message.obj = data;
        return message;
    }
}
