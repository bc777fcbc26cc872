/*
 * Declares an empty callback interface with no methods, usable only as a type.
 */
package com.lorsalor.usb.fs;

public interface IErrorCallback {}
