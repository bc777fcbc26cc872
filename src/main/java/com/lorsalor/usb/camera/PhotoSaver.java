/*
 * Runs one of two jobs on the stream view model, chosen by actionId. With 0 it takes the JPEG
 * bytes held in viewModel.audioSink and writes an EXIF orientation into them when needed. It then
 * saves them to the user-picked document tree, the shared MediaStore images collection, or the
 * public DCIM folder, in that order of preference, and any exception goes to showError. Any other
 * actionId reports that the stream stopped and shuts down the camera session's audio controller
 * and video stream.
 */
package com.lorsalor.usb.camera;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Objects;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

public final class PhotoSaver implements Runnable {
    public final int actionId;
    public final StreamViewModel viewModel;

    /**
     * actionId picks the branch in run(): 0 saves a photo and any other value stops the session.
     */
    public PhotoSaver(StreamViewModel streamViewModel, int n) {
        this.actionId = n;
        this.viewModel = streamViewModel;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                StreamViewModel viewModel = this.viewModel;
                // With no bytes waiting, the job does nothing; the field is cleared further down
                // once the bytes are ready to write.
                if (viewModel.audioSink != null) {
                    String fileName = "IMG_" + viewModel.timestampFormat.format(new Date()) + ".jpg";
                    try {
                        byte[] jpeg = viewModel.audioSink.readBytes();
                        int sdkInt = Build.VERSION.SDK_INT;
                        // ExifInterface can only open a FileDescriptor from API 24, and
                        // orientation 0 needs no tag, so either condition skips the rewrite.
                        if (sdkInt >= 24 && viewModel.orientation != 0) {
                            // Write the EXIF orientation through a temporary file
                            File tempFile = File.createTempFile("image", ".jpg", viewModel.getContext().getCacheDir());
                            // ExifInterface needs a seekable descriptor, so the bytes go into a
                            // RandomAccessFile and the pointer is rewound before parsing.
                            try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
                                raf.write(jpeg);
                                raf.seek(0L);
                                ExifInterface exif = new ExifInterface(raf.getFD());
                                int orientation = viewModel.orientation;
                                // Maps viewModel.orientation to the tag value: 1 gives 2, 2 gives
                                // 4, 3 gives 3, 4 gives 6, 7 gives 8, and any other value gives 1.
                                // For example, orientation 4 fails the first three tests and
                                // reaches the ternary, which yields 6.
                                int exifOrientation = 2;
                                if (orientation != 1) {
                                    if (orientation != 2) {
                                        exifOrientation = 3;
                                        if (orientation != 3) {
                                            exifOrientation = orientation != 4 ? orientation != 7 ? 1 : 8 : 6;
                                        }
                                    } else {
                                        exifOrientation = 4;
                                    }
                                }
                                exif.setAttribute("Orientation", String.valueOf(exifOrientation));
                                exif.saveAttributes();
                                // saveAttributes rewrites the file in place, so its length can
                                // change; the bytes are read back from the start at the new
                                // length.
                                jpeg = new byte[(int) raf.length()];
                                raf.seek(0L);
                                raf.read(jpeg);
                                // Truncating first drops the image data from the cache even if the
                                // delete below fails.
                                raf.setLength(0L);
                            }
                            tempFile.delete();
                        }
                        // Cleared only after the EXIF step, so if that step throws, the bytes stay
                        // here and a later save run can pick them up again.
                        viewModel.audioSink = null;
                        ContentResolver contentResolver = viewModel.getContext().getContentResolver();
                        Context context = viewModel.getContext();
                        String storage = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("photoStorage", null);
                        // The setting holds a tree Uri string written by the storage picker in
                        // settings. When it is unset, or no longer resolves to a directory, the
                        // code falls back to the other destinations.
                        Uri treeUri = storage == null ? null : Uri.parse(storage);
                        DocumentFile directory;
                        if (treeUri != null) {
                            directory = DocumentFile.fromTreeUri(context, treeUri);
                        } else {
                            directory = null;
                        }
                        if (directory != null && directory.isDirectory()) {
                            // A failure here leaves document null.
                            DocumentFile document = directory.createFile("image/jpeg", fileName);
                            Uri outUri = document.getUri();
                            try (OutputStream stream = contentResolver.openOutputStream(outUri)) {
                                stream.write(jpeg);
                            }
                            viewModel.showNotification(outUri, fileName);
                        } else if (sdkInt >= 29) {
                            // From API 29 the image is inserted into the primary external volume's
                            // images collection by display name and MIME type, so no file path is
                            // built.
                            Uri contentUri = MediaStore.Images.Media.getContentUri("external_primary");
                            ContentResolver insertResolver = viewModel.getContext().getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put("_display_name", fileName);
                            values.put("mime_type", "image/jpeg");
                            Uri outUri = insertResolver.insert(contentUri, values);
                            try (OutputStream stream = contentResolver.openOutputStream(outUri)) {
                                stream.write(jpeg);
                            }
                            viewModel.showNotification(outUri, fileName);
                        } else {
                            File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            File file = new File(dcimDirectory, fileName);
                            try (OutputStream stream = new FileOutputStream(file)) {
                                stream.write(jpeg);
                            }
                            // Older devices get a plain file in DCIM, and the media scanner is
                            // asked to index it; unlike the other two paths, this one shows no
                            // notification.
                            MediaScannerConnection mediaScanner = viewModel.mediaScanner;
                            Objects.requireNonNull(mediaScanner);
                            mediaScanner.scanFile(file.getAbsolutePath(), "image/jpeg");
                        }
                    } catch (Exception e) {
                        viewModel.showError(R.string.error_photo_save, e);
                    }
                }
                return;
            }
            default: {
                StreamViewModel viewModel = this.viewModel;
                // Any non-zero actionId lands here. The error is reported first, then running is
                // cleared, and the audio controller, if any, is stopped before the session's video
                // stream.
                viewModel.showError(R.string.error_stream_stopped, null);
                CameraSession session = viewModel.cameraSession;
                if (session != null) {
                    session.running = false;
                    UsbStreamController controller = session.audioConnection;
                    if (controller != null) {
                        controller.stopStream();
                    }
                    session.stream.stopStream();
                }
                return;
            }
        }
    }
}
