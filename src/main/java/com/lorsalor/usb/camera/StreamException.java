/*
 * Checked exception carrying a message and an int error code for callers to inspect.
 */
package com.lorsalor.usb.camera;

public final class StreamException extends Exception {
    public final int errorCode;

    public StreamException(String str, int i) {
        super(str);
        this.errorCode = i;
    }
}
