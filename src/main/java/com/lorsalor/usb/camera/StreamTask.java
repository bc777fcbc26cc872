/*
 * Runs one of three actions on a CameraSession, chosen by type. Type 0 stops the video handler and
 * any audio handler, deselects their interfaces, commits the stored video probe again and restarts
 * each handler whose interface can be reselected. Type 1 releases both connections' interfaces and
 * shuts down the URB router. Any other type builds the camera control list on first use from each
 * unit's control bits and the min, max, resolution and info values the control declares, sorts it
 * and publishes it; later runs republish the cached list.
 */
package com.lorsalor.usb.camera;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;

import app.media.KeyedItem;
import app.control.Control;
import app.control.ControlMeta;
import usb.descriptor.ContainerDesc;
import settings.StreamSettings;
import urb.UrbHandler;
import uvc.ControlTarget;
import uvc.VideoControlInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;

public final class StreamTask implements Runnable {
    /**
     * 0 restarts the streams, 1 releases interfaces and the router, and any other value loads or
     * republishes controls.
     */
    public final int type;
    public final CameraSession session;

    public StreamTask(CameraSession session, int type) {
        this.type = type;
        this.session = session;
    }

    @Override
    public final void run() {
        CameraSession session = this.session;
        switch (type) {
            case 0: {
                // Stop both streams, commit the video settings again and restart them
                VideoStreamConnection videoConnection = session.stream;
                // Only a connection with a handler is stopped and deselected; without one, the
                // restart step below finds no handler and leaves that stream alone.
                UrbHandler videoHandler = videoConnection.streamSession;
                if (videoHandler != null) {
                    videoHandler.stop();
                    UsbInterfaceSetting setting = videoConnection.interfaceSetting;
                    if (setting != null) {
                        setting.deselect();
                    }
                }
                UsbStreamController audioController = session.audioConnection;
                if (audioController != null) {
                    UrbHandler audioHandler = audioController.streamSession;
                    if (audioHandler != null) {
                        audioHandler.stop();
                        UsbInterfaceSetting setting = audioController.interfaceSetting;
                        if (setting != null) {
                            setting.deselect();
                        }
                    }
                }
                // Without a stored probe, video is not restarted; the commit goes to the interface
                // matching the probe's format index and happens before the setting is reselected.
                StreamSettings settings = videoConnection.probe;
                if (settings != null) {
                    videoConnection.commitProbe(((VideoControlInterface) videoConnection.interfaces)
                            .findFormatInterface(settings.formatIndex()).getNumber(), settings);
                    UrbHandler handler = videoConnection.streamSession;
                    UsbInterfaceSetting setting = videoConnection.interfaceSetting;
                    // select must succeed before start; a failed select leaves the handler stopped
                    // and reports nothing.
                    if (handler != null && setting != null && setting.select()) {
                        handler.start(videoConnection.owner.executor);
                    }
                }
                if (audioController != null) {
                    UrbHandler handler = audioController.streamSession;
                    UsbInterfaceSetting setting = audioController.interfaceSetting;
                    if (handler != null && setting != null && setting.select()) {
                        // Audio restarts on its own owner's executor, independently of whether
                        // video restarted.
                        handler.start(audioController.owner.executor);
                    }
                }
                return;
            }
            case 1: {
                // Interfaces are released before the router is shut down through the listener's
                // handle.
                session.stream.releaseInterfaces();
                UsbStreamController audioController = session.audioConnection;
                if (audioController != null) {
                    audioController.releaseInterfaces();
                }
                UsbFs.urbRouterShutdown(session.urbListener.handle);
                return;
            }
            default: {
                // Read the supported controls once, then publish them
                VideoStreamConnection videoConnection = session.stream;
                // The connection's cached list: when it is non-empty, it is republished without
                // querying the camera.
                ArrayList controls = videoConnection.controls;
                if (controls.isEmpty()) {
                    // Every ControlTarget under the control interface is scanned, and units with
                    // no bits set are skipped.
                    ArrayList units = ContainerDesc.findChildren(((VideoControlInterface) videoConnection.interfaces).controlInterface,
                            ControlTarget.class);
                    ArrayList<Control> supported = new ArrayList<>();
                    for (ControlTarget unit : (ArrayList<ControlTarget>) units) {
                        BitSet flags = unit.getControls();
                        if (flags.cardinality() != 0) {
                            // size() is the BitSet's capacity, which is at least the highest set
                            // bit plus one, so every set bit is visited.
                            int size = flags.size();
                            byte unitId = unit.getUnitId();
                            // Bit i is the control number passed to findControl; unknown
                            // controls are only logged.
                            for (int i = 0; i < size; i++) {
                                if (flags.get(i)) {
                                    ControlMeta meta = unit.findControl(i);
                                    if (meta == null) {
                                        AppLog.warning("c0", "Unsupported Control" + unit + " Flag: " + i, null);
                                    } else {
                                        Control control = new Control(meta, unit);
                                        // Each flag present in meta triggers one read, matching
                                        // the Min, Max, Res and Info log messages; any failed read
                                        // drops only this control and moves on to the next bit.
                                        boolean hasMin = meta.hasFlag(2);
                                        int length = meta.len;
                                        byte selector = meta.selector;
                                        if (hasMin) {
                                            ByteBuffer buffer = videoConnection.requestControl(130, selector, unitId,
                                                    length);
                                            if (buffer == null) {
                                                AppLog.warning("c0", "Get Min Failed: " + meta, null);
                                                continue;
                                            }
                                            control.minBuffer = buffer;
                                        }
                                        if (meta.hasFlag(4)) {
                                            ByteBuffer buffer = videoConnection.requestControl(131, selector, unitId,
                                                    length);
                                            if (buffer == null) {
                                                AppLog.warning("c0", "Get Max Failed: " + meta, null);
                                                continue;
                                            }
                                            control.maxBuffer = buffer;
                                        }
                                        if (meta.hasFlag(8)) {
                                            ByteBuffer buffer = videoConnection.requestControl(132, selector, unitId,
                                                    length);
                                            if (buffer == null) {
                                                AppLog.warning("c0", "Get Rex Failed: " + meta, null);
                                                continue;
                                            }
                                            control.resBuffer = buffer;
                                        }
                                        if (meta.hasFlag(16)) {
                                            ByteBuffer buffer = videoConnection.requestControl(134, selector, unitId,
                                                    length);
                                            if (buffer == null) {
                                                AppLog.warning("c0", "Get Info Failed: " + meta, null);
                                                continue;
                                            }
                                            control.infoBuffer = buffer;
                                        }
                                        // Skip controls whose resolution is unusable
                                        if (meta.valueType == 1) {
                                            // Resolutions of 0 and Integer.MIN_VALUE count as
                                            // unusable.
                                            int resolution = control.readValue(control.resBuffer);
                                            if (resolution == 0 || resolution == Integer.MIN_VALUE) {
                                                continue;
                                            }
                                        }
                                        supported.add(control);
                                    }
                                }
                            }
                        }
                    }
                    // Sorted by key, then the cache is refilled in place, so the same list object
                    // is kept and published.
                    Collections.sort(supported, KeyedItem.BY_KEY);
                    controls.clear();
                    controls.addAll(supported);
                    videoConnection.publishControls(controls);
                } else {
                    videoConnection.publishControls(controls);
                }
                return;
            }
        }
    }
}
