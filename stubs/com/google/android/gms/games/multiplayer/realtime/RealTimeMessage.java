/*
 * Stand-in for the Play Games real-time message (the Play Games services are not served by a
 * registry): the bytes one participant of a room sent, and who sent them.
 */
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final String sender;
    private final byte[] data;

    public RealTimeMessage(String sender, byte[] data) {
        this.sender = sender;
        this.data = data;
    }

    public String getSenderParticipantId() {
        return sender;
    }

    public byte[] getMessageData() {
        return data;
    }
}
