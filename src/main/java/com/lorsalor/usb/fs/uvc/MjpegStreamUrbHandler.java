package com.lorsalor.usb.fs.uvc;

import com.lorsalor.usb.camera.StreamViewModel;
import com.lorsalor.usb.fs.UsbFs;

import java.util.concurrent.ScheduledExecutorService;

import app.usb.stream.AbstractVideoStream;
import app.usb.stream.StreamFormat;

/**
 * MJPEG stream: the native handler decodes each JPEG frame into the output surface and, while a
 * recorder is set, into its YUV images.
 */
public final class MjpegStreamUrbHandler extends AbstractVideoStream {

    public MjpegStreamUrbHandler(StreamFormat streamInfo, int rotation, String mime, int pixelFormat, StreamViewModel viewModel) {
        super(streamInfo, rotation, mime, pixelFormat, viewModel);
    }

    @Override
    public synchronized boolean start(ScheduledExecutorService worker) {
        super.start(worker);
        if (!isValidHandle(handle)) {
            handle = UsbFs.createHandler(this);
        }
        scheduleUrbs(streamInfo.getUrbCount(), 0, streamInfo.getPacketSize(), worker);
        return isValidHandle(handle);
    }
}
