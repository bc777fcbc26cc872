/*
 * Maps each camera control key, made by Control.offsetFor from a unit class and a selector byte,
 * to the data a control screen needs. CONTROL_NAMES gives a string resource for the label,
 * AUTO_CONTROLS gives the selector of a related control, and CHOICE_ENTRIES gives an array
 * resource for controls shown as a fixed list of choices. The three maps are built once, when the
 * class initializes, and keep their entries in the order written. Keys overlap between the maps:
 * for example, CameraTerminal selectors 6 and 18 both get the focus label and both point to
 * selector 8. An instance only carries an Application and a VideoStreamConnection, both fixed at
 * construction.
 */
package com.lorsalor.usb.camera;

import android.app.Application;

import app.control.Control;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import uvc.CameraTerminal;
import uvc.ProcessingUnit;

import java.util.Map;

/**
 * Holds the lookup tables for the camera controls together with the application
 * and the video connection.
 */
public final class ControlGroup {
    // control key -> string resource id
    public static final Map<Integer, Integer> CONTROL_NAMES = MapsKt.mapOf(
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 1), R.string.backlight_compensation),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 2), R.string.brightness),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 3), R.string.contrast),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 4), R.string.gain),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 5), R.string.power_line_frequency),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 6), R.string.hue),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 7), R.string.saturation),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 8), R.string.sharpness),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 9), R.string.gamma),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 10), R.string.white_balance_temperature),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 14), R.string.digital_multiplier),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 1), R.string.scanning_mode),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 2), R.string.ae_mode),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 3), R.string.ae_priority),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 4), R.string.exposure_time),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 6), R.string.focus),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 9), R.string.iris),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 11), R.string.zoom),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 15), R.string.roll),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), R.string.focus));

    // control key -> selector of the related control
    public static final Map<Integer, Byte> AUTO_CONTROLS = MapsKt.mapOf(
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 6), Byte.valueOf((byte) 16)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 10), Byte.valueOf((byte) 11)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 12), Byte.valueOf((byte) 13)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 3), Byte.valueOf((byte) 19)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 6), Byte.valueOf((byte) 8)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), Byte.valueOf((byte) 8))

    );
    // control key -> resource id
    public static final Map<Integer, Integer> CHOICE_ENTRIES = MapsKt.mapOf(
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 5), R.array.power_line_frequencies),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 1), R.array.scanning_modes),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 2), R.array.ae_modes),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), R.array.simple_focus_ranges));

    /**
     * Stored exactly as passed; unlike the connection, the application is not given to Intrinsics.checkNotNullParameter.
     */
    public final Application application;
    /**
     * Never null on a constructed group, because the constructor checks the argument before
     * assigning it and the field is final.
     */
    public final VideoStreamConnection videoConnection;

    /**
     * Makes no copy of either argument, so the group holds the same objects the caller passed.
     */
    public ControlGroup(Application application, VideoStreamConnection connection) {
        // The connection goes to Intrinsics.checkNotNullParameter with its field name before any field is assigned. If
        // that call throws, no group is created.
        Intrinsics.checkNotNullParameter(connection, "videoConnection");
        this.application = application;
        videoConnection = connection;
    }
  }
