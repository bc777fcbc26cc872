/*
 * Names control threads "Control" plus the session count at creation, e.g. Control2.
 */
package com.lorsalor.usb.camera;

import java.util.concurrent.ThreadFactory;

public final class ControlThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return new Thread(r, "Control" + CameraSession.instanceCount);
    }
}
