/*
 * Spinner entry pairing a shown label with an int rate, which StartStreamListener reads from the
 * selected item.
 */
package com.lorsalor.usb.camera;

public final class RateItem {
    public final String label;
    public final int rate;

    public RateItem(String str, int i) {
        this.rate = i;
        this.label = str;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
