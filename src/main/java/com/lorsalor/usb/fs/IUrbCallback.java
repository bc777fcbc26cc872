package com.lorsalor.usb.fs;

/**
 * Receives each packet read from an interrupt (status) endpoint.
 */
public interface IUrbCallback {
    void onPacket(int packet, java.nio.ByteBuffer buffer);
}
