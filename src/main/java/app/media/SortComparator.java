/*
 * Compares objects in one of three ways chosen by mode. Mode 0 sorts ascending by KeyedItem key,
 * mode 6 sorts Integers in descending order, and any other mode sorts descending by FrameDesc
 * width times height. Objects of the wrong type throw ClassCastException.
 */
package app.media;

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

        switch (mode) {
            case 0:
                return Integer.compare(((KeyedItem) o1).getKey(), ((KeyedItem) o2).getKey());

            case 6:
                return ((Integer) o2).compareTo((Integer) o1);

            default:
                // The larger area sorts first: 1280x720 (921600) comes before 640x480 (307200),
                // since compare(area2, area1) is positive when o1 is the smaller frame.
                int area1 = ((FrameDesc) o1).getWidth() * ((FrameDesc) o1).getHeight();
                int area2 = ((FrameDesc) o2).getWidth() * ((FrameDesc) o2).getHeight();
                return Integer.compare(area2, area1);
        }
    }
}
