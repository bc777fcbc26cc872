/*
 * The recorder owns the images. The stream writes into the one it was given and hands it back
 * through queueImage with the frame's timestamp.
 */
package com.lorsalor.usb.fs.uvc;

import android.media.Image;

/**
 * A recorder the stream fills with YUV420 frames: it takes an image with nextImage, writes the
 * frame into it and reports it with queueImage (a negative size reports a failed frame).
 */
public interface IYuv420Recorder {
    Image nextImage();

    void queueImage(long timestamp, int size);
}
