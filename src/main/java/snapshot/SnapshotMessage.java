package snapshot;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.usb.stream.BytesSource;

/**
 * A pending still picture. Kind 1 holds a Bitmap that is compressed to JPEG when read; any other
 * kind holds the JPEG bytes themselves.
 */
public final class SnapshotMessage implements BytesSource {
    public final int kind;
    public final Object payload;

    public SnapshotMessage(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public byte[] readBytes() {
        if (kind == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((Bitmap) payload).compress(Bitmap.CompressFormat.JPEG, 95, out);
            return out.toByteArray();
        }
        return (byte[]) payload;
    }
}
