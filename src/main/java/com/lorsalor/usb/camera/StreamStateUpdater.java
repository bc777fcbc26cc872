/*
 * Applies a change of video handler to the stream view model. Action 0 detaches the handler if it
 * is still current. Any other action installs it, then either forces a new surface by flipping the
 * holder's format or passes the current holder to onSurfaceHolderChanged.
 */
package com.lorsalor.usb.camera;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import app.usb.stream.AbstractVideoStream;

public final class StreamStateUpdater implements Runnable {
    public final int actionId;
    public final StreamViewModel viewModel;
    public final AbstractVideoStream handler;

    public StreamStateUpdater(StreamViewModel viewModel, AbstractVideoStream handler, int actionId) {
        this.actionId = actionId;
        this.viewModel = viewModel;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            default: {
                viewModel.videoHandler = handler;
                // A stop is pending and a codec handler arrived. The format is flipped to force a
                // new surface instead of calling onSurfaceHolderChanged. With no holder, surfaceReady stays
                // set.
                if (viewModel.surfaceReady && handler instanceof MediaCodecUrbHandler) {
                    SurfaceHolder surfaceHolder = viewModel.surfaceHolder;
                    if (surfaceHolder != null) {
                        // Toggle the surface format between -1 and YV12
                        int format = viewModel.surfaceFormat;
                        int newFormat = PixelFormat.OPAQUE;
                        // Example: from OPAQUE (-1) the format becomes YV12, and from YV12 or any
                        // other value it becomes OPAQUE, so each call changes the format.
                        if (format == PixelFormat.OPAQUE) {
                            newFormat = ImageFormat.YV12;
                        }
                        viewModel.surfaceFormat = newFormat;
                        surfaceHolder.setFormat(newFormat);
                        viewModel.surfaceReady = false;
                    }
                    return;
                }
                // Only non-codec handlers mark the surface ready here; a codec handler leaves the
                // flag as it was.
                if (!(handler instanceof MediaCodecUrbHandler)) {
                    viewModel.surfaceReady = true;
                }
                viewModel.onSurfaceHolderChanged(viewModel.surfaceHolder);
                return;
            }
            case 0: 
        }
        // Action 0 falls through the empty case to here, and it clears the field only if no newer
        // handler has replaced this one.
        if (viewModel.videoHandler == this.handler) {
            viewModel.videoHandler = null;
        }
    }
}
