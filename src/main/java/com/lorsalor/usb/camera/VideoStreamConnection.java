/*
 * Runs the UVC side of a video stream over a USB device connection. It negotiates the stream
 * format through probe and commit transfers, picks an isochronous alternate setting for the
 * payload, and builds the stream handler that matches the format's FourCC. It also reads and
 * writes camera controls through control transfers on the control interface, and it keeps the
 * controls list sorted so that status interrupts and dependency updates can find entries by binary
 * search. Changes are reported to the owning session through updateControls. The probe field holds
 * the settings in force, and stopping the stream clears it.
 */
package com.lorsalor.usb.camera;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.IUrbCallback;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;
import com.lorsalor.usb.fs.uvc.MjpegStreamUrbHandler;
import com.lorsalor.usb.fs.uvc.YuvStreamUrbHandler;

import app.control.Control;
import app.control.ControlMeta;
import usb.descriptor.ContainerDesc;
import usb.descriptor.Descriptor;
import usb.descriptor.EndpointDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;
import app.media.KeyedItem;
import app.media.KeyedValue;
import settings.StreamSettings;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.StatusUrbHandler;
import app.usb.stream.StreamFormat;
import uvc.ControlTarget;
import uvc.StreamInputHeader;
import uvc.ExtensionUnit;
import uvc.VideoControlInterface;
import urb.UrbHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Negotiate video stream (probe/commit), set/get current video settings
 */
public final class VideoStreamConnection extends UsbStreamController implements IUrbCallback {
    private static final String TAG = "c0";
    public static final int NONE = 0;
    /**
     * Status interrupt handler, stopped together with the interfaces in releaseInterfaces.
     */
    public StatusUrbHandler statusHandler;
    /**
     * Negotiated settings, or null when no stream runs. Its buffer carries the format index, the
     * frame index at byte 3 and the frame interval at byte 4, and H26xTrackHandler reads its frame
     * rate from it at construction.
     */
    public StreamSettings probe;
    /**
     * Latest update submitted by scheduleUpdate, kept so that the next call can cancel it.
     */
    public Future pendingTask;
    /**
     * Keep a list of the controls (sorted by key) and we update their state as changes are needed.
     */
    public final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Output pixel format passed to the MJPEG and YUV handlers, chosen by the renderRgb
     * preference, which defaults to false.
     */
    public final int pixelFormat;

    public VideoStreamConnection(Application context, CameraSession owner,
                          UsbDeviceConnection connection, VideoControlInterface interfaces) {
        super(owner, connection, interfaces);
        boolean renderRgb = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("renderRgb", false);
        pixelFormat = renderRgb ? 2 : 842094169;
    }

    /**
     * Logs a failed control request with the request and selector masked to unsigned hex, so
     * request 129 prints 0x81. A known status byte gives a warning with its cause. A null status,
     * which readStatus returns when its own read fails, logs an error instead.
     */
    public static void logControlRequestFailure(int request, byte selector, int id, int len, Byte status) {
        StringBuilder sb = new StringBuilder("controlInterfaceRequest() failed.  Request=0x");
        sb.append(Integer.toHexString(request & 0xFF));
        sb.append(", controlSelector=0x");
        sb.append(Integer.toHexString(selector & 0xFF));
        sb.append(", id=");
        sb.append(id);
        sb.append(", size=");
        sb.append(len);
        if (status != null) {
            AppLog.warning(TAG, sb.append(", cause=").append(status).toString(), null);
        } else {
            AppLog.error(TAG, sb.toString(), null);
        }
    }


    @Override // UsbStreamController
    public final void releaseInterfaces() {
        super.releaseInterfaces();
        if (this.statusHandler != null) {
            this.statusHandler.stop();
        }
    }

    @Override // UsbStreamController
    public final void stopStream() {
        // The handler is read before the superclass stops the stream, so the view model can still
        // be told which stream stopped.
        UrbHandler handler = streamSession;
        super.stopStream();
        if (handler instanceof AbstractVideoStream) {
            // The view model lets go of the stopped stream, and its video size is cleared.
            StreamViewModel model = ((AbstractVideoStream) handler).viewModel;
            // StreamStateUpdater runs on the view model's main handler, and postValue likewise
            // delivers the null video size to observers on the main thread.
            model.mainHandler.post(new StreamStateUpdater(model, (AbstractVideoStream) handler, 0));
            model.videoSizeData.postValue(null);
        }
        // With the probe cleared, describeFormat returns null and requestKeyFrame skips its
        // stream-interface path until a new probe is set.
        probe = null;
    }

    public final int commitProbe(int id, StreamSettings settings) {
        byte[] data = (byte[]) settings.data;
        // Sends the probe bytes with wValue 512, which puts selector 2 in the high byte as
        // readControl lays it out, with a 1500 ms timeout. A negative result is logged together
        // with the control interface status.
        int ret = connection.controlTransfer(33, 1, 512, id, data, data.length, 1500);
        if (ret < 0) {
            AppLog.error(TAG, "Commit Set: " + ret + " " + readStatus(((VideoControlInterface) interfaces).controlInterface.getNumber()), null);
        }
        return ret;
    }

    public final ByteBuffer requestControl(int requestCode, byte selector, int unitId, int length) {
        int id = ((VideoControlInterface) interfaces).controlInterface.getNumber();
        ByteBuffer buffer = readControl(requestCode, id, selector, unitId, length);
        if (buffer == null) {
            logControlRequestFailure(requestCode, selector, unitId, length, readStatus(id));
        }
        return buffer;
    }

    public final void updateControlState(Control control, ArrayList<Control> errors) {
        ControlTarget controllable = control.controllable;
        byte[] controlBits = controllable.getDependentSelectors(control.meta.selector);
        if (controlBits != null) {
            for (byte controlBit : controlBits) {
                int key = Control.offsetFor(controllable.getClass(), controlBit);
                Control found = null;
                // The key from offsetFor is looked up by binary search, and a negative position
                // skips that dependent selector.
                int pos = Collections.binarySearch(controls, new KeyedValue(key), KeyedItem.BY_KEY);
                if (pos >= 0) {
                    found = controls.get(pos);
                }
                if (found == null) {
                    continue;
                }
                boolean supportsControl = controllable.supportsControl(control, controlBit);
                ByteBuffer infoBuffer = found.infoBuffer;
                boolean isSet;
                // The current state counts as enabled only when the first info byte has bit value
                // 2 set and the cached flag is not false; without an info buffer it counts as
                // disabled. For example, info 0x03 with no cache gives true, so a supportsControl
                // of false flips cached to false and reports the control.
                if (infoBuffer == null || (infoBuffer.get(0) & 2) != 2) {
                    isSet = false;
                } else {
                    Boolean cached = found.cached;
                    isSet = cached != null ? cached : true;
                }
                if (supportsControl != isSet) {
                    found.cached = supportsControl;
                    // The errors list collects each dependent control whose cached state flipped.
                    // publishControls passes null because it only needs the cache updated.
                    if (errors != null) {
                        errors.add(found);
                    }
                }
            }
        }

    }

    public final boolean requestKeyFrame() {
        VideoControlInterface vcIf = (VideoControlInterface) this.interfaces;
        UUID extensionGuid = ExtensionUnit.guid;
        ExtensionUnit extension = null;
        // Looks for the first extension unit whose UUID, read at offset 4 of its descriptor,
        // equals ExtensionUnit.guid.
        for (Object unit : ContainerDesc.findChildren(vcIf.controlInterface, ExtensionUnit.class)) {
            if (((ExtensionUnit) unit).readUuid(4).equals(extensionGuid)) {
                extension = (ExtensionUnit) unit;
                break;
            }
        }
        if (extension != null) {
            // Generate Key Frame
            byte[] data = {0, 0, 2, 0};
            // wIndex puts the unit id from descriptor byte 3 in the high byte and the control
            // interface number in the low byte, and wValue 2304 puts selector 9 in the high byte.
            // Success needs all 4 bytes to be transferred; otherwise the stream-interface path
            // below is tried.
            int id = (extension.buffer.get(3) & 0xFF) << 8 | vcIf.controlInterface.getNumber();
            int len = connection.controlTransfer(33, 1, 2304, id, data, data.length, 250);
            if (len == data.length) {
                return true;
            }
            Log.w(TAG, "Generate Key Frame Failed");
        }
        StreamSettings probe = this.probe;
        if (probe != null) {
            byte formatIndex = probe.formatIndex();
            InterfaceDesc videoStreamInterface = vcIf.findFormatInterface(formatIndex);
            StreamInputHeader streamHeader = (StreamInputHeader) ContainerDesc.findChild(videoStreamInterface, StreamInputHeader.class);
            if (streamHeader == null) {
                // A missing stream header in the selected format's interface throws instead of
                // returning false.
                throw new IllegalArgumentException("Stream Header not found");
            }
            ByteBuffer header = streamHeader.buffer;
            // Controls entry of the selected format in the stream header
            byte link = header.get((formatIndex - 1) * (header.get(12) & 0xFF) + 13);
            // Only a format whose entry has bit 0x10 set gets the one-byte request with selector 7
            // sent to its streaming interface. When neither path succeeds, the method returns
            // false.
            if ((link & 0x10) == 16) {
                byte[] data = new byte[1];
                data[0] = 1;
                int id = videoStreamInterface.getNumber();
                int len = connection.controlTransfer(33, 1, 7 << 8, id, data, data.length, 250);
                if (len == data.length) {
                    return true;
                }
                Log.w(TAG, "Generate Key Frame Failed");
            }
        }
        return false;
    }

    /**
     * Picks the isochronous alternate setting whose max packet size equals maxPayload, else the
     * last key ordered before maxPayload, else the first key. Settings that share a packet size
     * overwrite each other, keeping the later one. With no isochronous setting at all, the result
     * is null.
     */
    public final InterfaceDesc negotiatePayloadEndpoint(int interfaceNumber, int maxPayload) {
        VideoControlInterface vcIf = (VideoControlInterface) interfaces;
        // The map's comparator decides what firstKey and headMap mean below, so the fallback
        // choice follows UsbFunction.LARGEST_FIRST.
        TreeMap<Integer, InterfaceDesc> alternateSettings = new TreeMap<>(UsbFunction.LARGEST_FIRST);
        List<InterfaceDesc> videoStreamAlternateSettings = (List<InterfaceDesc>) vcIf.altSettingsByNumber.get(interfaceNumber);
        if (videoStreamAlternateSettings != null) {
            for (InterfaceDesc altSettingIf : videoStreamAlternateSettings) {
                EndpointDesc endpointDesc = (EndpointDesc) ContainerDesc.findChild(altSettingIf, EndpointDesc.class);
                if (endpointDesc != null) {
                    // Must be isochronous
                    if ((endpointDesc.buffer.get(3) & 3) == 1) {
                        alternateSettings.put(endpointDesc.getMaxPacketSize(), altSettingIf);
                    }
                }
            }
        }
        // An exact packet-size match wins. An empty map returns null before any fallback or
        // logging.
        InterfaceDesc videoStreamEndpoint = alternateSettings.get(maxPayload);
        if (alternateSettings.isEmpty()) {
            return null;
        }
        if (videoStreamEndpoint == null) {
            int payloadSize;
            // headMap holds the keys that the comparator orders before maxPayload, and its last
            // key is the nearest of them. When there is none, the map's first key is used.
            SortedMap<Integer, InterfaceDesc> maps = alternateSettings.headMap(maxPayload);
            if (maps.isEmpty()) {
                payloadSize = alternateSettings.firstKey();
                AppLog.warning(TAG, "Max Payload Endpoint not found using fastest: " + payloadSize, null);
            } else {
                payloadSize = maps.lastKey();
                AppLog.warning(TAG, "Max Payload Endpoint not found using next fastest: " + payloadSize, null);
            }
            videoStreamEndpoint = alternateSettings.get(payloadSize);
        }
        AppLog.info(TAG, "Negotiated " + describeFormat());
        return videoStreamEndpoint;

    }

    public final ByteBuffer readControl(int requestCode, int interfaceNumber, byte controlSelector, int entityId, int len) {
        // The buffer covers the full requested length and is not trimmed to the bytes actually
        // returned. It reads little-endian, the byte order USB uses for multi-byte fields.
        byte[] bytes = new byte[len];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int value = controlSelector & 0xFF;
        value <<= 8;
        // For example, selector 0x02, entity 3 and interface 1 give wValue 0x0200 and wIndex
        // 0x0301. The timeout is 500 ms, and any negative result returns null.
        int index = (entityId << 8) | interfaceNumber;
        if (connection.controlTransfer(161, requestCode, value, index,
                bytes, bytes.length, 500) < 0) {
            return null;
        } else {
            return buffer;
        }
    }

    /**
     * Call to get byte command result after a SetXX request returns a negative value
     *
     * @param id interface id
     * @return the interface status, or null if the request failed
     */
    public final Byte readStatus(int id) {
        // Entity 0 leaves wIndex as the bare interface number. One byte is read for selector 0x02,
        // and that byte is returned.
        ByteBuffer buffer = readControl(129, id, (byte) 0x02, 0, 1);
        if (buffer == null) {
            return null;
        } else {
            return buffer.get(0);
        }
    }

    public final String describeFormat() {
        StreamSettings probe = this.probe;
        if (probe != null) {
            byte formatIndex = probe.formatIndex();
            ByteBuffer buffer = (ByteBuffer) probe.buffer;
            // Byte 3 of the probe holds the frame index, and the frame interval at byte 4 is
            // turned by toFps into the rate appended after the FourCC, frame class and size.
            byte frameIndex = buffer.get(3);
            VideoControlInterface videoControlInterface = (VideoControlInterface) interfaces;
            FormatDesc vidDesc = videoControlInterface.getFormatByIndex(formatIndex);
            if (vidDesc != null) {
                FrameDesc vidFrameDesc = vidDesc.getFrameDesc(frameIndex);
                if (vidFrameDesc != null) {
                    String size = vidDesc.getFourCc() + " " + vidFrameDesc.getClass().getSimpleName() + " " +
                            vidFrameDesc.getWidth() + "x" + vidFrameDesc.getHeight();
                    size += " " + FrameDesc.toFps(buffer.getInt(4));
                    return size;
                }
            }
            // Returned when either index does not resolve to a descriptor.
            return "Invalid Format/Frame Index: " + formatIndex + "/" + frameIndex;
        }
        return null;
    }

    // Interrupt buffer - IUrbCallback
    public void onPacket(int length, ByteBuffer buffer) {
        // The size checks use the buffer's capacity; the length argument is never read.
        if (buffer.capacity() < 2) {
            Log.w(TAG, "Interrupt - onStatus() " + buffer.capacity());
            return;
        }
        byte statusType = buffer.get(0);
        byte originator = buffer.get(1);
        // For status type 1, byte 1 names the originating unit, which is matched against the unit
        // id of each ControlTarget child of the control interface.
        if (statusType == 1) {
            VideoControlInterface iface = (VideoControlInterface) interfaces;
            Descriptor about = null;
            for (Object child : Collections.unmodifiableList(iface.controlInterface.children)) {
                Descriptor descriptor = (Descriptor) child;
                if (descriptor instanceof ControlTarget && originator == ((ControlTarget) descriptor).getUnitId()) {
                    about = descriptor;
                    break;
                }
            }
            ControlTarget target = null;
            if (about != null) {
                about.toString();
                if (about instanceof ControlTarget) {
                    target = (ControlTarget) about;
                }
            }
            if (buffer.capacity() < 5) {
                Log.w("FrameStream", "onStatus() " + buffer.capacity());
                return;
            }
            // Byte 3 is the selector, byte 4 the attribute, and the bytes from 5 onward are the
            // value. For example, a capacity of 7 gives a 2-byte value.
            byte selector = buffer.get(3);
            String controlName = Integer.toHexString(selector & 0xFF);
            byte attribute = buffer.get(4);
            final int arrayLength = buffer.capacity() - (1 + 1 + 1 + 1 + 1);
            if (arrayLength > 0) {
                byte[] dst = new byte[arrayLength];
                // Moves the shared buffer's position to 5, and the bulk get leaves it at the end.
                buffer.position(5);
                buffer.get(dst);
                if (target != null) {
                    int key = Control.offsetFor(target.getClass(), selector);
                    Control control = null;
                    int pos = Collections.binarySearch(controls, new KeyedValue(key), KeyedItem.BY_KEY);
                    if (pos >= 0) {
                        control = controls.get(pos);
                    }
                    if (control != null) {
                        ByteBuffer data = ByteBuffer.wrap(dst);
                        data.order(ByteOrder.LITTLE_ENDIAN);
                        // Attribute 0 replaces the current value and attribute 1 replaces the info
                        // bits. Any other attribute only triggers the update below, with both
                        // buffers unchanged.
                        if (attribute == 0) {
                            control.curBuffer = data;
                        } else if (attribute == 1) {
                            control.infoBuffer = data;
                        }
                        // Only the changed control is reported, with false where publishControls
                        // passes true.
                        owner.updateControls(Collections.singletonList(control), false);
                    }
                }
            }
        } else if (statusType == 2) {
            buffer.get(2);
        }
    }

    public final AbstractVideoStream createUrbHandler(String fourCc, StreamFormat streamFormat, int rotation, StreamViewModel viewModel) throws StreamException {
        AbstractVideoStream handler;
        // Switching on a null fourCc throws NullPointerException. For H264 and H265, any
        // construction failure is wrapped as a StreamException with the configuration error
        // message, and an unknown code gets the unknown pixel format message.
        switch (fourCc) {
            case "MJPG":
                handler = new MjpegStreamUrbHandler(streamFormat, rotation, "video/mjpeg", pixelFormat, viewModel);
                break;
            case "YUY2":
                handler = new YuvStreamUrbHandler(streamFormat, rotation, viewModel, ImageFormat.YUY2, pixelFormat);
                break;
            case "Y8IR":
                handler = new YuvStreamUrbHandler(streamFormat, rotation, viewModel, ImageFormat.Y8, pixelFormat);
                break;
            case "NV12":
                handler = new YuvStreamUrbHandler(streamFormat, rotation, viewModel, 33, pixelFormat);
                break;
            case "H264":
            case "H265":
                try {
                    handler = new MediaCodecUrbHandler(streamFormat, rotation, viewModel);
                } catch (Exception e) {
                    throw new StreamException(e.getMessage(), R.string.configuration_error);
                }
                break;
            default:
                throw new StreamException("Unknown FourCC: " + fourCc, R.string.unknown_pixel_format);
        }
        return handler;
    }

    public final int probeGet(int interfaceId, StreamSettings settings) {
        byte[] data = (byte[]) settings.data;
        // Reads the device's answer into the same data array, so the settings object is updated in
        // place. wValue 0x100 puts selector 1 in the high byte.
        int ret = connection.controlTransfer(161, 0x81, 0x100, interfaceId, data, data.length, 1500);
        if (ret < 0) {
            Log.e(TAG, "Probe Get: " + ret);
        }
        return ret;
    }

    public final void publishControls(ArrayList<Control> source) {
        for (Control control : source) {
            byte unitId = control.controllable.getUnitId();
            ControlMeta meta = control.meta;
            // Only controls whose meta has flag 1 get their current value read from the device,
            // and a failed read keeps the old buffer.
            if (meta.hasFlag(1)) {
                ByteBuffer previous = requestControl(129, meta.selector, unitId, meta.len);
                if (previous != null) {
                    control.curBuffer = previous;
                } else {
                    AppLog.warning(TAG, "GET_CUR Failed: " + control, null);
                }
            }
            //When initial state requires changes to another control's state we need to know
            updateControlState(control, null);
        }
        ArrayList<Control> initialDirtyState = source;
        // All controls are reported at once with true, after the states of their dependents were
        // cached.
        owner.updateControls(initialDirtyState, true);
    }


    public final ByteBuffer setControl(byte selector, int unitId, ByteBuffer buffer) {
        int infId = ((VideoControlInterface) interfaces).controlInterface.getNumber();
        // array() sends the whole backing array whatever the position or limit, so the buffer must
        // be array-backed. The same buffer is returned on success, and null after the status is
        // logged on failure.
        byte[] bytes = buffer.array();
        int value = selector & 0xFF;
        value <<= 8;
        int index = (unitId << 8) | infId;
        if (connection.controlTransfer(33, 1, value, index,
                bytes, bytes.length, 500) < 0) {
            Byte status = readStatus(infId);
            logControlRequestFailure(1, selector, unitId, bytes.length, status);
            return null;
        } else {
            return buffer;
        }
    }

    public final void scheduleUpdate(Control control, int value) {
        if (this.pendingTask != null) {
            // cancel(false) drops an update that is still queued but lets one already running
            // finish, so only the newest value stays pending.
            this.pendingTask.cancel(false);
        }
        this.pendingTask = owner.executor.submit(
                new CameraTask(this, control, value, 2)
        );
    }
}
