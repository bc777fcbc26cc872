package standin.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the host's H.264 (AVC) decoder, which Robolectric does not have. It decodes the
 * stand-in camera's stream (standin.camera.StandInCamera): Annex B access units whose slices
 * carry the picture as a JPEG. Like a decoder it shows nothing until it has an SPS, a PPS and an
 * IDR slice; from then on each slice's picture is drawn on the output surface, turned clockwise
 * by the configured format's "rotation-degrees" and scaled to the surface. ShadowNativeCodec gives
 * each codec of this name its own instance and hands it the surface of setOutputSurface.
 */
public final class StandInAvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String NAME = "standin.avc.decoder";
    private static final String TAG = "StandInAvcDecoder";

    private volatile Surface surface;
    private int rotation;
    private boolean sps, pps, idr;

    /** Adds the decoder to the host's codec list, for pictures up to 1920x1080. */
    public static void register() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(1 << 20, 0, new StandInAvcDecoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.surface = surface;
        rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
        sps = pps = idr = false;
    }

    void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** Decodes one access unit; the picture goes to the surface, nothing to the output buffer. */
    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        // A real decoder shows a frame on its surface only once the app releases that output
        // buffer with render set to true; this one draws as soon as it processes the access unit.
        int start = -1;
        for (int i = in.position(); i <= in.limit(); i++) {
            boolean startCode = i + 3 <= in.limit() && in.get(i) == 0 && in.get(i + 1) == 0 && in.get(i + 2) == 1;
            if (!startCode && i < in.limit()) {
                continue;
            }
            if (start >= 0 && start < i) {
                nalUnit(in, start, startCode && in.get(i - 1) == 0 ? i - 1 : i);
            }
            start = i + 3;
            i += 2;
        }
    }

    private void nalUnit(ByteBuffer in, int start, int end) {
        int type = in.get(start) & 0x1f;
        if (type == 7) {
            sps = true;
        } else if (type == 8) {
            pps = true;
        } else if (type == 5 || type == 1) {
            idr |= type == 5 && sps && pps;
            if (idr) {
                // A real H.264 slice holds coded macroblocks rather than a JPEG, so BitmapFactory
                // cannot decode it and draw returns having drawn nothing.
                draw(unescape(in, start + 1, end));
            }
        }
    }

    /** The RBSP: the payload without its emulation prevention bytes (00 00 03 -> 00 00). */
    private static byte[] unescape(ByteBuffer in, int start, int end) {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream(end - start);
        int zeros = 0;
        for (int i = start; i < end; i++) {
            int b = in.get(i) & 0xff;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            rbsp.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return rbsp.toByteArray();
    }

    private void draw(byte[] jpeg) {
        Surface surface = this.surface;
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null || surface == null || !surface.isValid()) {
            return;
        }
        try {
            Canvas canvas = surface.lockHardwareCanvas();
            boolean turned = rotation % 180 != 0;
            Matrix matrix = new Matrix();
            matrix.setTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postScale(canvas.getWidth() / (float) (turned ? picture.getHeight() : picture.getWidth()),
                    canvas.getHeight() / (float) (turned ? picture.getWidth() : picture.getHeight()));
            matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            Log.w(TAG, "draw failed", e);
        }
    }
}
