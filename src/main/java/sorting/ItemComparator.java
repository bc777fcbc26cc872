package sorting;

import com.lorsalor.usb.camera.ListItem;

import java.util.Comparator;

/**
 * Orders control rows for display, by label.
 */
public final class ItemComparator implements Comparator {

    public final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return ((ListItem) o1).label.compareTo(((ListItem) o2).label);
    }
}
