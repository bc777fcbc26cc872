/*
 * Handles taps for the main activity; the action code given at construction picks the behavior.
 * Code 1 reads the stream status: in 2 or 6 it stops the recorder's tracks, and in 0, 4 or 5 it
 * starts recording if the format allows. Code 2 pauses in status 2 and resumes in 6. Code 3 starts
 * or tears down audio playback, 0 sends a message to the video stream's handler, 4 hides the snack
 * frame and any other code toggles system UI visibility.
 */
package com.lorsalor.usb.camera;

import android.view.View;

import app.media.CodecProbe;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.PcmAudioPlayer;
import urb.UrbHandler;
import uvc.VideoControlInterface;
import settings.StreamSettings;
import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.uvc.IFrameCallback;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;


public final class MainClickListener implements View.OnClickListener {
    public final int action;

    public final com.lorsalor.usb.camera.AbsMainActivity activity;

    public MainClickListener(AbsMainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default: {
                com.lorsalor.usb.camera.AbsMainActivity activity = this.activity;
                ActionKey key = AbsMainActivity.ZERO_MODE;
                activity.setSystemUiVisible(!activity.isSystemUiVisible());
                break;
            }
            case 1: {
                com.lorsalor.usb.camera.AbsMainActivity activity = this.activity;
                ActionKey key = AbsMainActivity.ZERO_MODE;
                Integer status = activity.getViewModel().streamStatus.getValue();
                if ((status != null && status == 2)
                        || (status != null && status == 6)) {
                    Mp4Recorder recorder = activity.getViewModel().recorder;
                    if (recorder != null) recorder.stopTracks();
                    // Removing the pending hide first keeps only one scheduled, counted from this
                    // tap.
                    activity.getHandler().removeCallbacks(activity.hideControlsRunnable);
                    activity.getHandler().postDelayed(activity.hideControlsRunnable, 5000);
                } else if ((status != null && status == 0)
                        || (status != null && status == 4)
                        || (status != null && status == 5)) {
                    CameraSession session = activity.getViewModel().getStream();
                    if (session != null) {
                        VideoStreamConnection stream = session.stream;
                        StreamSettings probe = stream.probe;
                        if (probe != null) {
                            byte vsFormatIndex = probe.formatIndex();
                            VideoControlInterface controlInterface = (VideoControlInterface) stream.interfaces;
                            FormatDesc format = controlInterface.getFormatByIndex(vsFormatIndex);
                            if (format != null) {
                                final String fourcc = format.getFourCc();
                                // H264 and H265 streams start recording at once, with no
                                // frame-size check.
                                if ("H264".equals(fourcc) || "H265".equals(fourcc)) {
                                    activity.getStreamHelper().startRecording(activity);
                                    return;
                                }
                                // Byte 3 of the probe buffer is the frame index within the chosen
                                // format.
                                byte frameIndex = probe.buffer.get(3);
                                FrameDesc frame = format.getFrameDesc(frameIndex);
                                if (frame != null) {
                                    // Other formats are recorded only when the codec probe returns
                                    // frame rates for the frame's width and height.
                                    if (CodecProbe.findSupportedFrameRates(frame.getWidth(), frame.getHeight(), true) != null) {
                                        activity.getStreamHelper().startRecording(activity);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Reached when any lookup above is null or the size has no frame rates, so the
                    // error is shown instead.
                    activity.getViewModel().showError(2131886184, new RuntimeException("Recording Not Supported"));
                }
                // Any other status, null included, does nothing.
                break;
            }
            case 0: {
                com.lorsalor.usb.camera.AbsMainActivity activity = this.activity;
                ActionKey key = AbsMainActivity.ZERO_MODE;
                // Acts only when a video connection and its stream session both exist; the session
                // must be an AbstractVideoStream for the cast.
                UsbStreamController streamController = activity.getViewModel().getVideoConnection();
                if (streamController != null) {
                    UrbHandler streamSession = streamController.streamSession;
                    if (streamSession != null) {
                        ((AbstractVideoStream) streamSession).sendMessage();
                    }
                }
                break;
            }
            case 2: {
                com.lorsalor.usb.camera.AbsMainActivity activity = this.activity;
                ActionKey key = AbsMainActivity.ZERO_MODE;
                Integer streamStatus = activity.getViewModel().streamStatus.getValue();
                if (streamStatus != null && streamStatus == 2) {
                    activity.getViewModel().setPaused(true);
                } else if (streamStatus != null && streamStatus == 6) {
                    activity.getViewModel().setPaused(false);
                }
                break;
            }
            case 3: {
                com.lorsalor.usb.camera.AbsMainActivity activity = this.activity;
                ActionKey key = AbsMainActivity.ZERO_MODE;
                StreamViewModel vm = activity.getViewModel();
                // Set by CameraSession.onStreamChanged; null until audio has started streaming.
                UvcStream uvcStream = (UvcStream) vm.audioConnectionData.getValue();
                if (uvcStream != null) {
                    final PcmAudioUrbHandler handler = (PcmAudioUrbHandler) uvcStream.streamSession;
                    if (handler != null) {
                        if (vm.audioPlayer == null) {
                            vm.startAudio(handler);
                        } else {
                            // The player is detached from the frame callbacks first, then its
                            // queue is left holding only EMPTY_BUFFER before its thread is
                            // interrupted.
                            handler.frameCallbacks.remove(vm.audioPlayer);
                            final PcmAudioPlayer player = vm.audioPlayer;
                            player.frameQueue.clear();
                            player.frameQueue.add(IFrameCallback.EMPTY_BUFFER);
                            player.thread.interrupt();
                            // Clearing the reference lets the next tap start a new player;
                            // setValue works here because click listeners run on the main thread.
                            vm.audioPlayer = null;
                            vm.audioActiveData.setValue(false);
                        }
                    }
                }

                break;
            }
            case 4: {
                View snack = activity.snackFrame;
                snack.setVisibility(View.GONE);
                break;
            }
        }
    }
}
