package com.lorsalor.usb.fs;

/**
 * Marker interface with no methods, so implementers provide nothing.
 */
public interface IUrbCallback {
}
