package com.lorsalor.usb.camera;

import android.view.SurfaceHolder;

import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import app.usb.stream.AbstractVideoStream;

/**
 * Runs on the view model's behalf. Action 0 detaches a handler; any other id attaches one and
 * refreshes the surface.
 */
public final class StreamStateUpdater implements Runnable {
    public final int actionId;
    public final StreamViewModel viewModel;
    public final AbstractVideoStream handler;

    public StreamStateUpdater(StreamViewModel streamViewModel, AbstractVideoStream abstractVideoStream, int n) {
        this.actionId = n;
        this.viewModel = streamViewModel;
        this.handler = abstractVideoStream;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            // Every id except 0 ends in this block with a return. Case 0 falls out of the switch
            // to the detach code below.
            default: {
                StreamViewModel streamViewModel = this.viewModel;
                AbstractVideoStream abstractVideoStream = this.handler;
                streamViewModel.videoHandler = abstractVideoStream;
                // A stop is pending and a codec handler arrived. The format is flipped to force a
                // new surface instead of calling onSurfaceHolderChanged. With no holder, surfaceReady stays
                // set.
                if (streamViewModel.surfaceReady && abstractVideoStream instanceof MediaCodecUrbHandler) {
                    SurfaceHolder surfaceHolder = streamViewModel.surfaceHolder;
                    if (surfaceHolder != null) {
                        // Toggle the surface format between -1 and YV12
                        int n = streamViewModel.surfaceFormat;
                        int n2 = -1;
                        if (n == -1) {
                            // Flips between -1 and this value: -1 becomes this value, anything
                            // else becomes -1.
                            n2 = 842094169;
                        }
                        streamViewModel.surfaceFormat = n2;
                        surfaceHolder.setFormat(n2);
                        streamViewModel.surfaceReady = false;
                    }
                    return;
                }
                if (!(abstractVideoStream instanceof MediaCodecUrbHandler)) {
                    // Marks that the next codec handler must flip the surface format.
                    streamViewModel.surfaceReady = true;
                }
                streamViewModel.onSurfaceHolderChanged(streamViewModel.surfaceHolder);
                return;
            }
            case 0: 
        }
        StreamViewModel streamViewModel = this.viewModel;
        // Detach only if no newer handler has replaced this one in the meantime.
        if (streamViewModel.videoHandler == this.handler) {
            streamViewModel.videoHandler = null;
        }
    }
}
