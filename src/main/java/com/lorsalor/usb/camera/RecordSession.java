/*
 * Immutable bundle held by Mp4Recorder. setState updates viewModel and posts states for target,
 * and when recording finishes, uri decides between a media scan and a notification given
 * displayName.
 */
package com.lorsalor.usb.camera;

import android.net.Uri;

/**
 * What a recording reports to: the view model, the state listener, and the output file.
 */
public final class RecordSession {
    public final StreamViewModel viewModel;
    public final Predicate<Integer> target;
    public final Uri uri;
    public final String displayName;

    public RecordSession(StreamViewModel viewModel, Predicate<Integer> target, Uri uri, String displayName) {
        this.viewModel = viewModel;
        this.target = target;
        this.uri = uri;
        this.displayName = displayName;
    }
}
