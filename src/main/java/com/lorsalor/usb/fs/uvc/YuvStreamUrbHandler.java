package com.lorsalor.usb.fs.uvc;

import android.media.MediaFormat;

import com.lorsalor.usb.camera.StreamViewModel;
import com.lorsalor.usb.fs.UsbFs;

import java.util.concurrent.ScheduledExecutorService;

import app.usb.stream.AbstractVideoStream;
import app.usb.stream.StreamFormat;

/**
 * Uncompressed stream (YUY2, Y8 or NV12, given as imageFormat): the native handler converts each
 * frame into the output surface and, while a recorder is set, into its YUV images.
 */
public final class YuvStreamUrbHandler extends AbstractVideoStream {
    public final int imageFormat;

    public YuvStreamUrbHandler(StreamFormat streamInfo, int rotation, StreamViewModel viewModel, int imageFormat, int pixelFormat) {
        super(streamInfo, rotation, MediaFormat.MIMETYPE_VIDEO_RAW, pixelFormat, viewModel);
        this.imageFormat = imageFormat;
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
