package standin.media;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Robolectric shadow of MediaMuxer with one thing of the platform's native writer that
 * Robolectric's shadow lacks: the writer keeps its own duplicate of the file descriptor it is
 * given, so the caller may close (or drop) its ParcelFileDescriptor once the muxer exists. The
 * duplicate is the same file opened again through /proc/self/fd; where that is not possible the
 * shadow writes to the given descriptor, as Robolectric's does. Samples are written back to back.
 */
@Implements(MediaMuxer.class)
public class ShadowNativeMuxer extends ShadowMediaMuxer {

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        // The platform's MediaMuxer writes a container such as MP4 with its headers, whereas here,
        // as in Robolectric's shadow, the file holds only raw sample bytes.
        long handle = ShadowMediaMuxer.nativeSetup(fd, format);
        File path;
        try {
            path = new File("/proc/self/fd/" + (int) ReflectionHelpers.getField(fd, "fd"));
        } catch (RuntimeException e) {
            return handle;
        }
        if (path.exists()) {
            Map<Long, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
            streams.put(handle, new FileOutputStream(path, true));
        }
        return handle;
    }
}
