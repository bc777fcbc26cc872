/*
 * Holds the arguments of one stream start unchanged, together with the view model that queued it.
 * It has no behaviour of its own.
 */
package com.lorsalor.usb.camera;

/**
 * A stream start as queued by StreamViewModel.startStream. frameIndex -1 asks for the format's
 * default frame and 127 for its first frame; interval -1 asks for the frame's default interval.
 * orientation is the one the handler renders with.
 */
public final class StreamRequest {
    public final byte formatIndex;
    public final byte frameIndex;
    public final int interval;
    public final int orientation;
    public final StreamViewModel viewModel;

    public StreamRequest(byte formatIndex, byte frameIndex, int interval, int orientation, StreamViewModel viewModel) {
        this.formatIndex = formatIndex;
        this.frameIndex = frameIndex;
        this.interval = interval;
        this.orientation = orientation;
        this.viewModel = viewModel;
    }
}
