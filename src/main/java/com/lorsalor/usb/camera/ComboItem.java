/*
 * Pairs a display label with a class-specific interface descriptor, so a spinner shows the label
 * while listeners read the descriptor back through data.
 */
package com.lorsalor.usb.camera;

import usb.descriptor.CsInterfaceDesc;

public final class ComboItem {

    public final CsInterfaceDesc data;
    public final String name;

    public ComboItem(String str, CsInterfaceDesc csInterfaceDesc) {
        this.name = str;
        this.data = csInterfaceDesc;
    }

    /**
     * Spinner adapters render items through toString, so only the label appears on screen.
     */
    @Override
    public final String toString() {
        return this.name;
    }
}
