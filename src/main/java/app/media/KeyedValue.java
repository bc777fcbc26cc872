/*
 * Minimal KeyedItem carrying a fixed int key set at construction.
 */
package app.media;

public final class KeyedValue implements KeyedItem {

    public final int key;

    public KeyedValue(int key) {
        this.key = key;
    }

    @Override
    public final int getKey() {
        return key;
    }
}
