/*
 * Holds a type code plus three loosely typed fields (owner, value and payload) and acts on them
 * when run. The stream branch stops both streams and probes the camera for settings that match a
 * StreamRequest. It then picks a bulk or alternate interface setting, builds a StreamFormat,
 * starts a video handler on the session executor, and optionally restarts audio with a PCM
 * handler. The control branch encodes an int into the control's byte width, sends it, and
 * refreshes the session's controls. A StreamException during stream setup is reported through the
 * view model, while a control width other than 1, 2 or 4 throws.
 */
package com.lorsalor.usb.camera;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;

import app.control.Control;
import app.control.ControlMeta;
import usb.descriptor.EndpointDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;
import settings.StreamSettings;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.StreamFormat;
import urb.UrbHandler;
import uvc.VideoControlInterface;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/*
 * Runs one of several tasks, chosen by type:
 * 0 shows an error, 1 starts the video and audio streams,
 * 2 writes a control value.
 */
public final class CameraTask implements Runnable {
    /**
     * Any value other than 0, 1 or 2 makes run return without doing anything; owner, value and
     * payload are cast according to this code.
     */
    public final int type;
    /**
     * Cast to AbsMainActivity for type 0, CameraSession for type 1 and VideoStreamConnection for
     * type 2.
     */
    public final Object owner;
    /**
     * The error code for type 0; for type 1, Integer.MIN_VALUE skips restarting audio; for type 2,
     * the raw control value to encode.
     */
    public final int value;
    /**
     * An Exception for type 0, a StreamRequest for type 1 and a Control for type 2.
     */
    public final Object payload;

    /**
     * Takes a Serializable payload; the other constructor accepts any Object and takes value and
     * payload in the opposite order.
     */
    public CameraTask(Object owner, int value, Serializable payload, int type) {
        this.type = type;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        int value = this.value;
        Object owner = this.owner;
        switch (this.type) {
            case 0: {
                // The exception and the value are handed straight to the activity's error snack.
                Exception exception = (Exception) payload;
                ((AbsMainActivity) owner).showErrorSnack(value, exception);
                return;
            }
            case 1: {
                CameraSession session = (CameraSession) owner;
                // Marked not running while setup is in progress; the real outcome is written back
                // after the loop.
                session.running = false;
                // Audio is stopped before the video is renegotiated and is only restarted after
                // the video outcome is known.
                UvcStream audioController = session.audioConnection;
                if (audioController != null) {
                    audioController.stopStream();
                }
                VideoStreamConnection connection = session.stream;
                // The video stream is stopped before negotiating. connection.owner supplies the
                // executor and the success callback below.
                connection.stopStream();
                CameraSession connectionSession = connection.owner;
                connection.stopStream();
                StreamSettings negotiated = null;
                int attempt = 0;
                boolean started;
                // Each pass either runs one probe round and continues, or, once settings were
                // found or three rounds ran, falls into the setup block; every path through that
                // block leaves the loop.
                while (true) {
                    StreamRequest request = (StreamRequest) payload;
                    UsbFunction function = connection.interfaces;
                    // Negotiate the stream settings, trying up to three times
                    if (attempt < 3 && negotiated == null) {
                        // Only retries wait, so three failed rounds spend about two seconds
                        // asleep; an interrupt skips stream setup with started false, but the
                        // audio handling after the loop still runs.
                        if (attempt != 0) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException interruptedException) {
                                Log.w("c0", "Interrupted", interruptedException);
                                started = false;
                                break;
                            }
                        }
                        VideoControlInterface lookup = (VideoControlInterface) function;
                        byte requestedFormat = request.formatIndex;
                        FormatDesc desc = lookup.getFormatByIndex(requestedFormat);
                        // A missing format leaves negotiated null, so the next round tries again
                        // if attempts remain.
                        if (desc == null) {
                            Log.e("c0", "Format not available: " + (int) requestedFormat);
                            negotiated = null;
                        } else {
                            StreamSettings settings = null;
                            byte frameIndex = request.frameIndex;
                            frameLookup: {
                                // -1 selects the default frame, 127 the first one
                                if (frameIndex != -1) {
                                    if (frameIndex == 127) {
                                        List<FrameDesc> frameList = desc.getFrameList();
                                        if (frameList.isEmpty()) {
                                            AppLog.error("c0",
                                                    "No frames for ".concat(desc.getClass().getSimpleName()), null);
                                            // Leaves settings null, which counts as a failed
                                            // round.
                                            break frameLookup;
                                        }
                                        frameIndex = frameList.get(0).getFrameIndex();
                                    }
                                } else {
                                    frameIndex = desc.getDefaultFrameIndex();
                                }
                                // Example: with frameIndex 127 and a first frame whose index is 1,
                                // frame 1 is looked up here.
                                FrameDesc frameDesc = desc.getFrameDesc(frameIndex);
                                if (frameDesc == null) {
                                    AppLog.error("c0", "Frame Index not found: " + (int) frameIndex, null);
                                } else {
                                    int interval = request.interval;
                                    // A requested interval of -1 uses the frame's default
                                    // interval.
                                    if (interval == -1) {
                                        interval = frameDesc.getDefaultInterval();
                                    }
                                    byte formatIndex = desc.getFormatIndex();
                                    byte selectedFrameIndex = frameDesc.getFrameIndex();
                                    // The two bytes at offset 3 of the control header are passed
                                    // to StreamSettings, which provides the buffer and data edited
                                    // below.
                                    short version = lookup.controlHeader.buffer.getShort(3);
                                    settings = new StreamSettings(version);
                                    int interfaceNumber = lookup.findFormatInterface(formatIndex).getNumber();
                                    // A successful probeGet is required before the buffer is
                                    // edited; the edits touch only bytes 0 to 7: 1 into bytes 0-1,
                                    // the format index at 2, the frame index at 3 and the interval
                                    // as an int at 4.
                                    if (connection.probeGet(interfaceNumber, settings) >= 0) {
                                        ByteBuffer probeBuffer = (ByteBuffer) settings.buffer;
                                        probeBuffer.put(2, formatIndex);
                                        probeBuffer.put(3, selectedFrameIndex);
                                        probeBuffer.putInt(4, interval);
                                        probeBuffer.putShort(0, (short) 1);
                                        byte[] probeBytes = settings.data;
                                        int length = probeBytes.length;
                                        // Sends settings.data to the format's interface as the
                                        // request logged as Probe Set, with a 1500 ms timeout.
                                        int result = connection.connection.controlTransfer(33, 1, 256,
                                                interfaceNumber, probeBytes, length, 1500);
                                        if (result < 0) {
                                            // On failure, one more request reads a single byte to
                                            // add to the log; if that read also fails, the log
                                            // shows null.
                                            byte[] errorByte = new byte[1];
                                            AppLog.error("c0",
                                                    "Probe Set: " + result + " "
                                                    + String.valueOf(connection.connection.controlTransfer(161,
                                                    129, 1536, interfaceNumber, errorByte, 1, 500) < 0 ? null
                                                    : Byte.valueOf(errorByte[0])), null);
                                        }
                                        // A round succeeds only if the set, a second probeGet and
                                        // commitProbe all return non-negative values, in that
                                        // order; otherwise settings becomes null.
                                        if (result < 0 || connection.probeGet(interfaceNumber, settings) < 0
                                                || connection.commitProbe(interfaceNumber, settings) < 0) {
                                            settings = null;
                                        }
                                    } else {
                                        settings = null;
                                    }
                                }
                            }
                            negotiated = settings;
                        }
                        attempt++;
                        continue;
                    }
                    // Labeled breaks route three outcomes: success leaves the loop with started
                    // true, break failed releases the interface and shows the error, and break
                    // setup skips both and ends with started false.
                    setup: {
                        StreamException failure;
                        failed: {
                            UsbInterfaceSetting setting;
                            StreamFormat format;
                            String fourCc;
                            int orientation;
                            try {
                                // probe is stored even when null, so a later restart finds no
                                // settings to commit.
                                connection.probe = negotiated;
                                if (negotiated == null) {
                                    throw new StreamException("Negotiate Stream Settings Failed", R.string.error_camera);
                                }
                                ByteBuffer buffer = (ByteBuffer) negotiated.buffer;
                                String debugInfo = connection.describeFormat();
                                if (debugInfo != null) {
                                    FirebaseCrashlytics.getInstance().log(debugInfo);
                                }
                                InterfaceDesc streamInterface =
                                        ((VideoControlInterface) function).findFormatInterface(negotiated.formatIndex());
                                if (streamInterface == null) {
                                    break setup;
                                }
                                EndpointDesc endpoint;
                                // Bulk-only streaming uses the bulk endpoint with a
                                // ClearHaltTransfer setting; for example, address 0x81 gives
                                // endpoint number 1. Otherwise an alternate setting is chosen from
                                // the int at probe offset 22, and its first endpoint is used.
                                if (((VideoControlInterface) function).isBulkOnly(streamInterface)) {
                                    endpoint = VideoControlInterface.findBulkEndpoint(streamInterface);
                                    // Low four bits of the address are the endpoint number
                                    setting = new ClearHaltTransfer(connection, streamInterface,
                                            endpoint.getAddress() & 0xf);
                                } else {
                                    InterfaceDesc altInterface = connection.negotiatePayloadEndpoint(
                                            streamInterface.getNumber(), buffer.getInt(22));
                                    if (altInterface == null) {
                                        throw new StreamException("No alt interface!", R.string.error_camera);
                                    }
                                    if (altInterface.getEndpoints().length == 0) {
                                        endpoint = null;
                                    } else {
                                        endpoint = altInterface.getEndpoints()[0];
                                    }
                                    setting = new UsbInterfaceSetting(connection, altInterface);
                                }
                                // Either path can leave no endpoint, and both cases become a
                                // StreamException.
                                if (endpoint == null) {
                                    throw new StreamException("No Endpoint", R.string.error_camera);
                                }
                                // Format and frame are looked up again from the negotiated buffer
                                // rather than the request, so the values read back from the camera
                                // decide what is streamed.
                                FormatDesc streamDesc = ((VideoControlInterface) function).getFormatByIndex(negotiated.formatIndex());
                                if (streamDesc == null) {
                                    throw new StreamException("Invalid Format Index: " + negotiated.formatIndex(),
                                            R.string.error_stream);
                                }
                                FrameDesc streamFrame = streamDesc.getFrameDesc(buffer.get(3));
                                if (streamFrame == null) {
                                    throw new StreamException("Invalid Frame Index: " + (int) buffer.get(3),
                                            R.string.error_stream);
                                }
                                int streamInterval = buffer.getInt(4);
                                VideoControlInterface formatLookup = (VideoControlInterface) function;
                                // Older probe structures have no clock frequency field
                                int clockFrequency = buffer.capacity() < 30 ? 0 : buffer.getInt(26);
                                // Example: a 26-byte probe buffer gives 0 above, so the clock
                                // frequency falls back to the int at offset 7 of the control
                                // header; the int at offset 22 is passed as the last argument.
                                format = new StreamFormat(endpoint, streamDesc, streamFrame, streamInterval,
                                        clockFrequency == 0 ? formatLookup.controlHeader.buffer.getInt(7) : clockFrequency,
                                        buffer.getInt(22));
                                fourCc = streamDesc.getFourCc();
                                orientation = request.orientation;
                            } catch (StreamException exception) {
                                failure = exception;
                                break failed;
                            }
                            // The handler is created first, then the interface is selected and
                            // recorded, and only then is the handler started on the session
                            // executor; any failure here jumps to the release and error code
                            // below.
                            StreamViewModel viewModel = request.viewModel;
                            try {
                                AbstractVideoStream videoStream = connection.createUrbHandler(fourCc, format, orientation,
                                        viewModel);
                                if (setting.select()) {
                                    connection.interfaceSetting = setting;
                                } else {
                                    throw new StreamException("Start Video Stream Failed", R.string.error_camera);
                                }
                                if (!videoStream.start(connectionSession.executor)) {
                                    throw new StreamException("Start Urb Handler failed", R.string.error_camera);
                                }
                                connection.streamSession = videoStream;
                                // The state update is posted to the view model's main handler,
                                // while orientation and video size are set directly on this
                                // thread.
                                viewModel.mainHandler.post(new StreamStateUpdater(viewModel, videoStream, 1));
                                viewModel.orientation = videoStream.rotation;
                                viewModel.updateVideoSize(videoStream);
                                connection.streamSession = videoStream;
                            } catch (StreamException exception) {
                                failure = exception;
                                break failed;
                            }
                            // Notifies the owning session of the new stream, then leaves the loop
                            // with started true.
                            connectionSession.onStreamChanged(connection);
                            started = true;
                            break;
                        }
                        // Reached only after a StreamException; releases whatever interface
                        // setting the connection holds at that point.
                        if (connection.interfaceSetting != null) {
                            connection.releaseInterface();
                        }
                        // The error is shown only when the session has a view model.
                        StreamViewModel errorViewModel = connectionSession.viewModel;
                        if (errorViewModel != null) {
                            errorViewModel.showError(failure.errorCode, failure);
                        }
                    }
                    // Reached from break setup when no stream interface matches the negotiated
                    // format, and after an error has been handled.
                    started = false;
                    break;
                }
                // running reflects only whether video started; the audio outcome below does not
                // change it.
                session.running = started;
                // With Integer.MIN_VALUE, audio stays stopped and the session is notified with the
                // audio controller as it is, which may be null.
                if (value == Integer.MIN_VALUE) {
                    session.onStreamChanged(audioController);
                } else if (audioController != null) {
                    if (value == Integer.MIN_VALUE) {
                        audioController.stopStream();
                    } else {
                        // The audio controller's own owner supplies the executor and receives the
                        // change notification.
                        CameraSession audioSession = audioController.owner;
                        audioController.stopStream();
                        InterfaceDesc audioInterface = audioController.streamInterface;
                        // Audio setup continues only if its interface can be selected; otherwise
                        // audio stays stopped and no error is shown.
                        UsbInterfaceSetting audioSetting = new UsbInterfaceSetting(audioController, audioInterface);
                        if (audioSetting.select()) {
                            audioController.interfaceSetting = audioSetting;
                            int rateCount = audioController.format.entryCount();
                            int sampleRate = audioController.sampleRate;
                            // With exactly one rate entry, nothing is sent; with several, the rate
                            // goes to the interface's single endpoint, and any other endpoint
                            // count only logs a warning.
                            if (rateCount != 1) {
                                EndpointDesc[] endpoints = audioInterface.getEndpoints();
                                EndpointDesc audioEndpoint;
                                if (endpoints.length == 1) {
                                    audioEndpoint = endpoints[0];
                                } else {
                                    audioEndpoint = null;
                                }
                                if (audioEndpoint != null) {
                                    // Set the sampling frequency (three bytes, little endian) on the endpoint
                                    byte[] rateBytes = new byte[4];
                                    ByteBuffer rateBuffer = ByteBuffer.wrap(rateBytes);
                                    rateBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // Example: 48000 is 0x00BB80, stored as 80 BB 00 00, and only
                                    // the first three bytes are sent.
                                    rateBuffer.putInt(sampleRate);
                                    int address = audioEndpoint.getAddress();
                                    audioController.connection.controlTransfer(34, 1, 256, address, rateBytes, 3,
                                            250);
                                } else {
                                    AppLog.warning("u", "No Audio Endpoint", null);
                                }
                            }
                            PcmAudioUrbHandler handler;
                            // An UnsupportedOperationException from the handler ends the task with
                            // a warning and no audio, and releases the audio interface.
                            try {
                                handler = new PcmAudioUrbHandler(audioInterface, sampleRate);
                                handler.start(audioSession.executor);
                            } catch (UnsupportedOperationException exception) {
                                Log.w("u", exception.getMessage());
                                audioController.releaseInterface();
                                return;
                            }
                            // A handler that did not reach the started state causes the audio
                            // interface to be released without a notification.
                            if (UrbHandler.isStarted(handler.state)) {
                                audioController.streamSession = handler;
                                audioSession.onStreamChanged(audioController);
                            } else {
                                audioController.releaseInterface();
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                VideoStreamConnection connection = (VideoStreamConnection) owner;
                Control control = (Control) payload;
                ControlMeta meta = control.meta;
                // Holds only this control and is passed to both the state update and the session
                // refresh.
                ArrayList<Control> changed = new ArrayList<>(1);
                changed.add(control);
                byte unitId = control.controllable.getUnitId();
                int size = meta.len;
                byte[] bytes = new byte[size];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The value is written little endian into meta.len bytes and narrowed by the cast:
                // with length 2, 300 becomes bytes 2C 01, and 70000 becomes 4464.
                if (size != 1) {
                    if (size != 2) {
                        if (size != 4) {
                            throw new IllegalArgumentException("Expected [1,2,4] got: " + size);
                        }
                        buffer.putInt(value);
                    } else {
                        buffer.putShort((short) value);
                    }
                } else {
                    bytes[0] = (byte) value;
                }
                // A non-null result becomes the control's current value, and null shows an error;
                // updateControls runs in both cases, so the controls are refreshed even after a
                // failed write.
                ByteBuffer result = connection.setControl(meta.selector, unitId, buffer);
                CameraSession session = connection.owner;
                if (result != null) {
                    control.curBuffer = result;
                    connection.updateControlState(control, changed);
                } else {
                    StreamViewModel viewModel = session.viewModel;
                    if (viewModel != null) {
                        viewModel.showError(2131886182, null);
                    }
                }
                session.updateControls(changed, false);
                return;
            }
        }
    }

    /**
     * Same fields as the other constructor, but accepts a payload that is not Serializable, such
     * as a Control.
     */
    public CameraTask(Object owner, Object payload, int value, int type) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
        this.value = value;
    }
}
