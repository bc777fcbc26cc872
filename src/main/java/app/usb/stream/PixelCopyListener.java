/*
 * Receives the result of a PixelCopy into a bitmap and, only on success, passes that bitmap to the
 * view model in a SnapshotMessage.
 */
package app.usb.stream;

import snapshot.SnapshotMessage;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.lorsalor.usb.camera.StreamViewModel;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final StreamViewModel viewModel;
    public final Bitmap bitmap;

    public PixelCopyListener(StreamViewModel viewModel, Bitmap bitmap) {
        this.viewModel = viewModel;
        this.bitmap = bitmap;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        StreamViewModel viewModel = this.viewModel;
        Bitmap bitmap = this.bitmap;
        // A failed copy leaves the bitmap unfilled, so no photo is made of it.
        if (copyResult == PixelCopy.SUCCESS) {
            viewModel.setAudioSink(new SnapshotMessage(1, bitmap));
        }
    }
}
