/*
 * Declares a single-method boolean test over a value of type T.
 */
package com.lorsalor.usb.camera;

public interface Predicate<T> {
    boolean test(T t);
}
