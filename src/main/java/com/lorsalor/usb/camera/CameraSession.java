/*
 * Opens a session on a USB video camera from an already open device connection. The constructor
 * parses the raw descriptors into a tree and builds a video control interface from the
 * configuration. It then starts a URB listener thread and a one-thread control executor, queues a
 * call on the video stream and, when recording, sets up an audio stream on the same executor.
 * onStreamChanged acts only once video is streaming and audio is absent or streaming: it passes
 * the controller to the recorder and publishes audio to the view model. updateControls turns
 * controls into list items for the view model.
 */
package com.lorsalor.usb.camera;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;
import app.tasks.PostAction;
import app.media.descriptor.CsDescriptorCreator;
import app.media.descriptor.AudioFunction;
import app.media.descriptor.TypeIFormatDescriptor;
import app.control.Control;
import app.control.ControlMeta;
import app.media.KeyedItem;
import app.media.KeyedValue;
import dispatch.UiMessageRunnable;
import tasks.DeferredCall;
import urb.UrbListener;
import usb.descriptor.ConfigurationDesc;
import usb.descriptor.ContainerDesc;
import usb.descriptor.Descriptor;
import usb.descriptor.DescriptorCreator;
import usb.descriptor.DeviceDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.Node;
import usb.descriptor.UsbDescriptorParser;
import uvc.ControlTarget;
import uvc.VideoControlInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CameraSession {

    /**
     * Counts sessions that got past the configuration check; the URB listener and control threads
     * take their names from it.
     */
    public static int instanceCount;
    /**
     * May be null; each use in this class checks it first.
     */
    public final StreamViewModel viewModel;
    public final VideoStreamConnection stream;
    /**
     * Null when not recording or when audio setup threw.
     */
    public final UvcStream audioConnection;
    public final UsbDevice device;

    public final ScheduledExecutorService executor;
    public final UrbListener urbListener;
    public boolean running;

    /**
     * True only when the device reports class 239, subclass 2, protocol 1 (the USB interface
     * association triple) and at least one interface has class 14, the USB video class.
     */
    public static boolean isUvcDevice(UsbDevice device) {
        if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2 && device.getDeviceProtocol() == 1) {
            // IAD
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == 14) return true;
            }
        }
        return false;
    }

    public CameraSession(Application application, UsbConnection usbConnection, boolean recording, StreamViewModel viewModel) {
        this.viewModel = viewModel;
        UsbDeviceConnection connection = (UsbDeviceConnection) usbConnection.connection;
        if (connection == null) throw new IllegalStateException("Usb Device Not Connected");
        byte[] rawDescriptors = connection.getRawDescriptors();
        if (rawDescriptors == null) throw new IllegalStateException("Null Device Descriptor");
        // The full descriptor dump goes to the debug log and the Crashlytics log, so reports carry
        // the bytes that were parsed.
        String hexdump = toHex(rawDescriptors);
        AppLog.debug("a0", hexdump);
        FirebaseCrashlytics.getInstance().log(hexdump);
        UsbDescriptorParser parser = new UsbDescriptorParser();
        // Creators keyed by interface class and subclass, where class 14 is video and class 1 is
        // audio under the USB class codes; the loop looks them up as subclass | class << 8, so
        // class 14 with subclass 2 is 0x0E02.
        parser.addCreator(new CsDescriptorCreator((byte)14, 2));
        parser.addCreator(new CsDescriptorCreator((byte)14, 3));
        parser.addCreator(new CsDescriptorCreator((byte)1, 0));
        parser.addCreator(new CsDescriptorCreator((byte)1, 1));
        DeviceDesc deviceDesc = new DeviceDesc(rawDescriptors);
        ByteBuffer buffer = ByteBuffer.wrap(rawDescriptors);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 0 of a descriptor holds its length, so parsing starts just past the device
        // descriptor, at offset 18 for a standard one.
        buffer.position(deviceDesc.buffer.get(0) & 0xff);
        // The parser's pending list serves as the stack of open container nodes, innermost last;
        // clearing it drops anything left from an earlier parse, and the device descriptor becomes
        // the root.
        List<Node> stack = parser.pending;
        stack.clear();
        stack.add(deviceDesc);

        // The loop ends only if each create call moves the buffer position past the descriptor it
        // reads.
        while (buffer.hasRemaining()) {
            // Byte 1 of every descriptor is its type; the absolute get leaves the position where
            // the creator expects it.
            byte type = buffer.get(buffer.position() + 1);
            Descriptor descriptor = null;
            DescriptorCreator creator = parser.creator;
            // The creator chosen by the last interface descriptor is tried first; when none is
            // chosen or it returns null, the default creator builds the descriptor.
            if (creator != null) descriptor = creator.create(type, buffer);
            if (descriptor == null)
                descriptor = parser.defaultCreator.create(type, buffer);
            if (descriptor instanceof InterfaceDesc) {
                // Select the creator for this interface's class and subclass
                ByteBuffer interfaceBuffer = ((InterfaceDesc) descriptor).buffer;
                int interfaceClass = interfaceBuffer.get(5) & 0xff;
                int interfaceSubClass = interfaceBuffer.get(6) & 0xff;
                // The choice holds for every later descriptor until the next interface descriptor;
                // a class and subclass pair with no registered creator yields null, so those
                // descriptors fall to the default creator.
                parser.creator = (DescriptorCreator) parser.creatorsByInterface.get(interfaceSubClass | interfaceClass << 8);
            }
            // find the parent of the descriptor
            Node parent = null;
            // Walks from the innermost node outward, takes the first node that accepts the
            // descriptor and drops the deeper ones, so a descriptor that belongs to an outer node
            // closes the inner ones.
            for (int i = stack.size() - 1; i >= 0; i--) {
                parent = stack.get(i);
                if (descriptor.accepts(parent)) {
                    // Trim stack such that the parent is the last element
                    stack.subList(i + 1, stack.size()).clear();
                    break;
                }
                // Reset so parent stays null when no node accepts the descriptor.
                parent = null;
            }
            if (parent != null) {
                parent.addChild(descriptor);
                if (descriptor instanceof Node) {
                    // This descriptor can accept children
                    stack.add((Node) descriptor);
                }
            } else {
                // Orphans are logged and dropped; parsing goes on with the next descriptor.
                AppLog.warning(UsbDescriptorParser.TAG, "Parent not found for " + descriptor, null);
            }
        }
        ConfigurationDesc configuration = (ConfigurationDesc) ContainerDesc.findChild(deviceDesc, ConfigurationDesc.class);
        if (configuration == null) throw new IllegalStateException("Usb Configuration Not Found");

        device = (UsbDevice) usbConnection.usbDevice;
        // Incremented before the threads below are created, so their names carry this session's
        // number.
        instanceCount++;
        VideoControlInterface videoControlInterface = null;
        try {
            // An IllegalArgumentException here is logged, leaves the interface null and ends in
            // the IllegalStateException below.
            videoControlInterface = new VideoControlInterface(configuration);
        } catch (IllegalArgumentException e) {
            // Not a Video Interface
            Logger.getLogger(Descriptor.class.getPackage().getName())
                    .logp(Level.SEVERE, "A", "getUvcHelper", e.getMessage());
        }
        if (videoControlInterface == null) throw new IllegalStateException("Not UVC Device");
        stream = new VideoStreamConnection(application, this, connection, videoControlInterface);
        // One worker thread, so tasks passed to execute run one at a time, and the audio task
        // below runs after the video call.
        executor = Executors.newScheduledThreadPool(1, new ControlThreadFactory());

        // Reads on the connection's file descriptor on its own thread, named for example
        // UrbListener2 for the second session.
        urbListener = new UrbListener(connection.getFileDescriptor());
        new Thread(urbListener, "UrbListener" + instanceCount).start();
        executor.execute(new DeferredCall(21, stream));
        UvcStream audio = null;
        // Audio is set up only when recording. Any failure below leaves audioConnection null, and the
        // session continues with video only.
        if (recording) {
            try {
                AudioFunction audioFunction = new AudioFunction(configuration, 1);
                if (device.getVendorId() == 21325 && (device.getProductId() == 8457 || device.getProductId() == 33)) {
                    // Device specific descriptor patch
                    InterfaceDesc interfaceDesc = audioFunction.bestAltSetting();
                    // A missing alternate setting or format descriptor throws
                    // NullPointerException, caught below, so audio stays null.
                    Objects.requireNonNull(interfaceDesc);
                    TypeIFormatDescriptor audioFormat = (TypeIFormatDescriptor) ContainerDesc.findChild(interfaceDesc, TypeIFormatDescriptor.class);
                    Objects.requireNonNull(audioFormat);
                    audioFormat.buffer.put(4, (byte) 2);
                    audioFormat.writeDefaults();
                }
                audio = new UvcStream(this, connection, audioFunction);
                executor.execute(new PostAction(5, audio));
            } catch (IllegalArgumentException e) {
                Log.d("a0", e.getMessage());
            } catch (NullPointerException e) {
                // With a view model, the NullPointerException goes to Crashlytics along with the
                // current video format; with none, it is dropped silently.
                if (viewModel != null) {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    // This local holds the view model's video connection and hides the stream
                    // field.
                    VideoStreamConnection stream = viewModel.getVideoConnection();
                    if (stream != null) {
                        String formatString = stream.describeFormat();
                        if (formatString != null) crashlytics.log(formatString);
                    }
                    crashlytics.log(e.toString());
                    Log.w("StreamViewModel", "Warning", e);
                }
            }
        }
        audioConnection = audio;
    }

    /**
     * Does nothing until video is streaming and audio, if present, is streaming too; the
     * controller passed in may be null.
     */
    public final void onStreamChanged(UsbStreamController controller) {
        if (stream.streaming) {
            UsbStreamController audio = audioConnection;
            if (audio == null || audio.streaming) {
                if (viewModel != null) {
                    // The recorder gets the controller only on Android 8.0 (API 26) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (controller != null) {
                            Mp4Recorder recorder = viewModel.recorder;
                            if (recorder != null) recorder.addStream(controller);
                        }
                    }
                    if (controller instanceof UvcStream) {
                        UvcStream audioStream = (UvcStream) controller;
                        // postValue lets this run off the main thread; observers get the value
                        // later on the main thread.
                        viewModel.audioConnectionData.postValue(audioStream);
                        if (viewModel.audioPlayer != null) {
                            PcmAudioUrbHandler audioHandler = (PcmAudioUrbHandler) audioStream.streamSession;
                            if (audioHandler != null) {
                                viewModel.mainHandler.post(new UiMessageRunnable(viewModel, 12, audioHandler));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When filteredList is true, builds new control items into controlListData. When false, reuses
     * existing items in controlList order and publishes them to controlsData.
     */
    public final void updateControls(List<Control> controlList, boolean filteredList) {
        // With no view model there is nowhere to publish, so nothing happens.
        if (viewModel == null) return;
        MutableLiveData<List<ListItem>> observed = viewModel.controlListData;
        List<ListItem> currentItems = observed.getValue();
        if (filteredList) {
            ControlGroup controlGroup = viewModel.controlSource;

            List<ListItem> newList = new ArrayList<>();
            for (final Control control : controlList) {
                ControlMeta meta = control.meta;
                ControlTarget controllable = control.controllable;
                // Controls with no entry in CONTROL_NAMES get no item.
                final int offset = Control.offsetFor(controllable.getClass(), meta.selector);
                final Integer resource = ControlGroup.CONTROL_NAMES.get(offset);
                if (resource != null) {
                    String name = controlGroup.application.getString(resource);
                    // Type 1 controls become range items, paired with their auto control when
                    // AUTO_CONTROLS names one.
                    if (meta.valueType == 1) {
                        final Control autoControl;
                        final Byte autoByte = ControlGroup.AUTO_CONTROLS.get(offset);
                        if (autoByte != null) {
                            final int autoOffset = Control.offsetFor(controllable.getClass(), autoByte);
                            // The binary search needs controlList sorted by key; a miss (negative
                            // pos) leaves the range item with no auto control.
                            int pos = Collections.binarySearch(controlList, new KeyedValue(autoOffset), KeyedItem.BY_KEY);
                            autoControl = pos >= 0 ? controlList.get(pos) : null;
                        } else {
                            autoControl = null;
                        }
                        newList.add(new RangeItem(controlGroup, name, control, autoControl));
                    } else if (meta.values != null) {
                        // Other controls need a value set and a CHOICE_ENTRIES entry, or they are
                        // skipped.
                        Integer choiceArray = ControlGroup.CHOICE_ENTRIES.get(offset);
                        if (choiceArray != null) newList.add(new ChoiceItem(controlGroup, name, control, choiceArray));
                    }
                }
            }
            // The new list replaces the old one outright, even when it is empty.
            observed.postValue(newList);
        } else if (currentItems != null) {
            // currentItems must be sorted by key for this search; controls with no existing item
            // are dropped, and the result goes to controlsData, not controlListData.
            List<ListItem> newList = new ArrayList<>(controlList.size());
            for (Control control : controlList) {
                int pos = Collections.binarySearch(currentItems, control, KeyedItem.BY_KEY);
                if (pos >= 0) newList.add(currentItems.get(pos));
            }
            viewModel.controlsData.postValue(newList);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: byte -1 (0xFF) gives ff and byte 10
     * gives 0a.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
