/*
 * Ring buffer of ints tracked by a head index and a size. Every method synchronizes on the queue,
 * so producer and consumer threads can share it.
 */
package com.lorsalor.usb.camera;

/**
 * FIFO of free codec input indexes. put notifies the threads waiting on this object.
 */
public final class IntQueue {
    private int[] items;
    private int head;
    public int size;

    public IntQueue(int capacity) {
        items = new int[capacity];
    }

    /**
     * When full, the ring is unrolled into an array twice as large, oldest first, and head is
     * reset to 0. Example: capacity 2, head 1, holding 5 at index 1 and then 6 at index 0, grows
     * to [5, 6, 0, 0], and the new value goes to index 2.
     */
    public synchronized void put(int value) {
        if (size == items.length) {
            int[] grown = new int[items.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = items[(head + i) % items.length];
            }
            items = grown;
            head = 0;
        }
        items[(head + size) % items.length] = value;
        size++;
        // Wakes every thread waiting on this queue's monitor. take() itself never waits.
        notifyAll();
    }

    /** Takes the oldest index, or returns -1 when there is none (a waiter woken without one). */
    public synchronized int take() {
        if (size == 0) {
            return -1;
        }
        int value = items[head];
        head = (head + 1) % items.length;
        size--;
        return value;
    }

    /** Takes the oldest index, or returns -1 when there is none. */
    public synchronized int poll() {
        return take();
    }
}
