package app.media;

import model.NamedEntry;

import storage.FileNameConstants;

import com.lorsalor.usb.desc.video.FrameDesc;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {

    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        // Each mode expects its own argument type; any other type throws ClassCastException.
        switch (mode) {
            case 0:
                return Integer.compare(((KeyedItem) o1).getKey(), ((KeyedItem) o2).getKey());

            case 1:
                byte[] h1 = (byte[]) o1;
                byte[] h2 = (byte[]) o2;
                if (h1.length != h2.length) {
                    // Shorter arrays sort first. Equal lengths compare bytes as signed, so 0x80
                    // (-128) sorts before 0x01.
                    return h1.length - h2.length;
                }
                for (int i = 0; i < h1.length; i++) {
                    if (h1[i] != h2[i]) {
                        return h1[i] - h2[i];
                    }
                }
                return 0;

            case 2:
                // Newest file first.
                return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());

            case 3:
                return ((NamedEntry) o1).name.compareTo(((NamedEntry) o2).name);

            case 4:
                // Descending name order.
                return ((File) o2).getName().compareTo(((File) o1).getName());

            case 5:
                // Only the first prefixLength characters count; a shorter name makes substring
                // throw.
                return ((File) o1).getName().substring(0, FileNameConstants.prefixLength).compareTo(((File) o2).getName().substring(0, FileNameConstants.prefixLength));

            case 6:
                return ((Integer) o2).compareTo((Integer) o1);

            // Largest width times height first.
            default:
                int area1 = ((FrameDesc) o1).getWidth() * ((FrameDesc) o1).getHeight();
                int area2 = ((FrameDesc) o2).getWidth() * ((FrameDesc) o2).getHeight();
                return Integer.compare(area2, area1);
        }
    }
}
