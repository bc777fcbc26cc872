/*
 * Items ordered by an int key; BY_KEY sorts them in ascending key order.
 */
package app.media;

public interface KeyedItem {

    SortComparator BY_KEY = new SortComparator(0);

    int getKey();
}
