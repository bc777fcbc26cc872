/*
 * Declares one method that supplies a byte array on demand.
 */
package app.usb.stream;

public interface BytesSource {
    byte[] readBytes();
}
