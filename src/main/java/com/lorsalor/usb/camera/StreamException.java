package com.lorsalor.usb.camera;

/**
 * Stream failure carrying a numeric errorCode alongside the message.
 */
public final class StreamException extends Exception {
    public final int errorCode;

    public StreamException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
