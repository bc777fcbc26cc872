package com.lorsalor.usb.camera;

import android.app.Application;

import app.control.Control;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import uvc.CameraTerminal;
import uvc.ProcessingUnit;

/**
 * Holds the lookup tables for the camera controls together with the application
 * and the video connection.
 */
public final class ControlGroup {
    // control key -> string resource id
    public static final Object CONTROL_NAMES = MapsKt.mapOf(
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 1), Integer.valueOf(2131886117)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 2), Integer.valueOf(2131886126)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 3), Integer.valueOf(2131886162)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 4), Integer.valueOf(2131886199)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 5), Integer.valueOf(2131886352)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 6), Integer.valueOf(2131886211)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 7), Integer.valueOf(2131886373)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 8), Integer.valueOf(2131886382)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 9), Integer.valueOf(2131886200)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 10), Integer.valueOf(2131886396)),
        new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 14), Integer.valueOf(2131886168)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 1), Integer.valueOf(2131886374)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 2), Integer.valueOf(2131886108)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 3), Integer.valueOf(2131886109)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 4), Integer.valueOf(2131886189)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 6), Integer.valueOf(2131886196)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 9), Integer.valueOf(2131886214)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 11), Integer.valueOf(2131886397)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 15), Integer.valueOf(2131886362)),
        new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), Integer.valueOf(2131886196)));

    // control key -> selector of the related control
    public static final Object AUTO_CONTROLS = MapsKt.mapOf(
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 6), Byte.valueOf((byte) 16)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 10), Byte.valueOf((byte) 11)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 12), Byte.valueOf((byte) 13)),
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 3), Byte.valueOf((byte) 19)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 6), Byte.valueOf((byte) 8)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), Byte.valueOf((byte) 8))

    );
    // control key -> resource id
    public static final Object CHOICE_ENTRIES = MapsKt.mapOf(
            new Pair(Control.offsetFor(ProcessingUnit.class, (byte) 5), Integer.valueOf(2130903045)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 1), Integer.valueOf(2130903046)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 2), Integer.valueOf(2130903043)),
            new Pair(Control.offsetFor(CameraTerminal.class, (byte) 18), Integer.valueOf(2130903047)));

    /**
     * Stored exactly as passed; unlike the connection, the application is not given to Intrinsics.checkNotNullParameter.
     */
    public final Application application;
    /**
     * Final and assigned only by the constructor, so a group stays bound to one connection for its
     * whole life.
     */
    public final VideoStreamConnection videoConnection;

    /**
     * Takes the application and video connection and keeps them together with the static control
     * tables.
     */
    public ControlGroup(Application application, VideoStreamConnection connection) {
        // The connection goes to Intrinsics.checkNotNullParameter with its field name before any field is assigned. If
        // that call throws, no group is created.
        Intrinsics.checkNotNullParameter(connection, "videoConnection");
        this.application = application;
        videoConnection = connection;
    }
  }
