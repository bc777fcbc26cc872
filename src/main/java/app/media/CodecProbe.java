/*
 * Finds the first AVC codec of the requested direction, encoder or decoder, that supports a given
 * size. It returns the frame-rate range that codec reports for that size, or null when no codec
 * matches.
 */
package app.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Range;

public abstract class CodecProbe {

    public static final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

    public static final Range findSupportedFrameRates(int resX, int resY, boolean encoder) {
        String mediaType = "video/avc";
        // Dimensions are rounded down to multiples of 16
        int width = resX & -16;
        // For example, 1920x1080 becomes 1920x1072, since 1080 & -16 clears the low four bits.
        int height = resY & -16;

        // A fresh list is read on each call, and the first matching codec in its order wins.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        MediaFormat format = MediaFormat.createVideoFormat(mediaType, width, height);
        MediaCodecInfo.CodecCapabilities capabilities = null;
        MediaCodecInfo[] infos = list.getCodecInfos();
        for (MediaCodecInfo info2 : infos) {

            // getCapabilitiesForType throws IllegalArgumentException for a codec lacking the type;
            // the exception is caught so the scan moves on.
            try {
                if (info2.isEncoder() == encoder) {
                    MediaCodecInfo.CodecCapabilities types = info2.getCapabilitiesForType(mediaType);
                    if (types != null && types.isFormatSupported(format)) {
                        capabilities = types;
                        break;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (capabilities == null) {
            return null;
        }
        // The query uses the rounded size, the same one the format was checked against.
        Range s = capabilities.getVideoCapabilities().getSupportedFrameRatesFor(width, height);
        return s;
    }
}
