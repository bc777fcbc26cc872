/*
 * Wraps an integer type as a keyed item whose key sorts at the top: type 0 gives Integer.MAX_VALUE
 * and any other type one less.
 */
package com.lorsalor.usb.camera;

import app.media.KeyedItem;

public final class ActionKey implements KeyedItem {

    public final int type;

    public ActionKey(int type) {
        this.type = type;
    }

    @Override
    public final int getKey() {
        switch (type) {
            default: {
                ActionKey key = AbsMainActivity.ZERO_MODE;
                return Integer.MAX_VALUE - 1;
            }
            case 0: {
                ActionKey key = AbsMainActivity.ZERO_MODE;
                return Integer.MAX_VALUE;
            }
        }
    }
}
