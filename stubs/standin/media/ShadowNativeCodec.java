package standin.media;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Robolectric shadow of MediaCodec that adds what the platform's native codec layer gives and
 * Robolectric's shadow lacks: the codec's own MediaCodecInfo (getCodecInfo), and for
 * getInputImage/getOutputImage a YUV 4:2:0 planar Image (Y, then U, then V, one byte per sample)
 * laid over the codec buffer of that index, sized by the configured format; for the stand-in AVC
 * decoder, an instance of its own for each codec and the surface given to setOutputSurface.
 * Everything else is Robolectric's ShadowMediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowNativeCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        if (ReflectionHelpers.getField(this, "fakeCodec") instanceof StandInAvcDecoder) {
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", new StandInAvcDecoder());
        }
    }

    @Implementation
    protected void native_setSurface(Surface surface) {
        Object decoder = ReflectionHelpers.getField(this, "fakeCodec");
        if (decoder instanceof StandInAvcDecoder) {
            ((StandInAvcDecoder) decoder).setSurface(surface);
        }
    }

    /** The codec's own entry of the codec list, found by its name. */
    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(codec.getName())) {
                return info;
            }
        }
        return null;
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        MediaFormat format = input ? getInputFormat() : getOutputFormat();
        if (buffer == null || !format.containsKey(MediaFormat.KEY_WIDTH)) {
            return null;
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (buffer.capacity() < width * height * 3 / 2) {
            return null;
        }
        return new PlanarImage(buffer, width, height);
    }

    static final class PlanarImage extends Image {
        final int width;
        final int height;
        final Plane[] planes;
        long timestamp;

        PlanarImage(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int luma = width * height;
            int chroma = luma / 4;
            planes = new Plane[]{plane(buffer, 0, luma, width), plane(buffer, luma, chroma, width / 2),
                    plane(buffer, luma + chroma, chroma, width / 2)};
        }

        static Plane plane(ByteBuffer buffer, int offset, int length, int rowStride) {
            ByteBuffer view = buffer.duplicate();
            view.clear().position(offset).limit(offset + length);
            ByteBuffer slice = view.slice();
            // Every plane has pixel stride 1 and a row stride equal to its width, with no padding.
            // Platform codecs may instead interleave chroma or pad rows.
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return slice;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Closing does nothing here, so the planes stay readable. The platform's closed images
         * throw IllegalStateException when used.
         */
        @Override
        public void close() {
        }
    }
}
