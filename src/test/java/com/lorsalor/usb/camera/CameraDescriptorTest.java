/*
 * Checks the app's UVC descriptor parsing and its probe/commit negotiation against a
 * StandInCamera, without MainActivity. open() builds a UsbConnection on the opened device and a
 * CameraSession on top of it; close() releases what that session holds after each test. One test
 * reads formats, frames, intervals, alternate settings, control selectors and the audio stream
 * from the parsed interfaces. The other runs a CameraTask for one request and reads back the
 * settings the camera committed.
 */
package com.lorsalor.usb.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.UsbFs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import standin.camera.StandInCamera;
import usb.descriptor.ContainerDesc;
import usb.descriptor.EndpointDesc;
import usb.descriptor.InterfaceDesc;
import uvc.CameraTerminal;
import uvc.ControlTarget;
import uvc.ExtensionUnit;
import uvc.ProcessingUnit;
import uvc.VideoControlInterface;

/** The app's descriptor parser and probe/commit negotiation, fed by the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraDescriptorTest {
    /**
     * Set by open() so close() can release the session's interfaces, executor and URB router; it
     * stays null in a test that never opens a session.
     */
    private CameraSession session;

    private CameraSession open(boolean audio, StreamViewModel viewModel) {
        Application app = RuntimeEnvironment.getApplication();
        StandInCamera camera = StandInCamera.plugIn(app);
        UsbConnection usb = new UsbConnection(camera.device, app, viewModel);
        // The device is opened here and assigned to the field before CameraSession is built on
        // this UsbConnection.
        usb.connection = app.getSystemService(UsbManager.class).openDevice(camera.device);
        // Assigning the field inside the return keeps close() pointed at the session the test
        // uses.
        return session = new CameraSession(app, usb, audio, viewModel);
    }

    @After
    public void close() {
        if (session == null) return;
        // First the interfaces are released, then shutdownNow interrupts the executor's running
        // tasks, then the URB router is stopped by its listener's handle.
        session.stream.releaseInterfaces();
        session.executor.shutdownNow();
        UsbFs.urbRouterShutdown(session.urbListener.handle);
    }

    private static List<Integer> selectors(ControlTarget target) {
        List<Integer> selectors = new ArrayList<>();
        // Maps each control bit the target reports to that control's selector, in getControls()
        // order, so the lists below check both which selectors are present and their order.
        target.getControls().stream().forEach(bit -> selectors.add((int) target.findControl(bit).selector));
        return selectors;
    }

    @Test
    public void parsesTheCamerasFormatsFramesAltSettingsControlsAndAudio() {
        // Opened with audio on and no view model; the stream's interfaces are read as a
        // VideoControlInterface.
        VideoControlInterface video = (VideoControlInterface) open(true, null).stream.interfaces;
        for (String fourCc : new String[]{"MJPG", "YUY2"}) {
            FormatDesc format = video.getFormatByFourCc(fourCc);
            List<FrameDesc> frames = format.getFrameList();
            // fourCc is the failure message, naming the format whose frame count is wrong.
            assertEquals(fourCc, 2, frames.size());
            assertEquals(640, frames.get(0).getWidth());
            assertEquals(240, frames.get(1).getHeight());
            // UVC intervals are in 100 ns units: 333333 is 30 fps, 666666 is 15 fps and 1000000 is
            // 10 fps.
            assertArrayEquals(new int[]{333333, 666666, 1000000}, frames.get(1).getDiscreteIntervals());
        }
        // YUY2 is format index 2, the index the probe test below asks for.
        assertEquals(2, video.getFormatByFourCc("YUY2").getFormatIndex());
        List<Integer> packetSizes = new ArrayList<>();
        // Each alternate setting of interface 1 is read through the maximum packet size of its
        // first endpoint.
        for (Object alt : (List<?>) video.altSettingsByNumber.get(1)) {
            packetSizes.add(((InterfaceDesc) alt).getEndpoints()[0].getMaxPacketSize());
        }
        assertEquals(List.of(512, 1024, 2048, 3072), packetSizes);
        // 0x81 is endpoint 1 with the IN direction bit set; 0x83 below is endpoint 3 IN.
        assertEquals(0x81, video.interruptEndpoint.getAddress());
        assertEquals(List.of(2, 4, 6, 11, 8), selectors((CameraTerminal) ContainerDesc.findChild(video.controlInterface, CameraTerminal.class)));
        assertEquals(List.of(2, 3, 6, 7, 8, 9, 10, 1, 4, 5, 11),
                selectors((ProcessingUnit) ContainerDesc.findChild(video.controlInterface, ProcessingUnit.class)));
        assertNotNull(ContainerDesc.findChild(video.controlInterface, ExtensionUnit.class));
        UvcStream audio = session.audioConnection;
        assertEquals(1, audio.format.channelCount());
        assertEquals(48000, audio.sampleRate);
        assertEquals(0x83, ((EndpointDesc) ContainerDesc.findChild(audio.streamInterface, EndpointDesc.class)).getAddress());
    }

    @Test
    public void probeAndCommitNegotiateTheAskedFormatFrameAndInterval() {
        CameraSession session = open(false, new StreamViewModel(RuntimeEnvironment.getApplication()));
        // The request asks for format 2 (YUY2), frame 2 (the 320x240 frame) and interval 666666
        // (15 fps). Calling run() executes the task on the test thread, so the commit is done when
        // it returns.
        new CameraTask(session, (Object) new StreamRequest((byte) 2, (byte) 2, 666666, 0, session.viewModel), Integer.MIN_VALUE, 1).run();
        byte[] commit = new byte[34];
        // GET_CUR reads the commit back: 0xA1 is a class request to an interface, device to host;
        // 0x81 is GET_CUR; 0x200 puts selector 2, the commit control, in the high byte of wValue;
        // wIndex 1 is the streaming interface; the timeout is 100 ms.
        assertEquals(34, session.stream.connection.controlTransfer(0xA1, 0x81, 0x200, 1, commit, 34, 100));
        // Probe/commit fields are little-endian: byte 2 is the format index, byte 3 the frame
        // index, byte 4 the interval, byte 18 the maximum frame size and byte 22 the maximum
        // payload per transfer.
        ByteBuffer committed = ByteBuffer.wrap(commit).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, committed.get(2));
        assertEquals(2, committed.get(3));
        assertEquals(666666, committed.getInt(4));
        // 320 * 240 * 2 = 153600 bytes, at two bytes a pixel in YUY2.
        assertEquals(320 * 240 * 2, committed.getInt(18));
        // The probe's stored data must equal the committed bytes exactly.
        assertArrayEquals(commit, session.stream.probe.data);
        // 320x240 YUY2 at 15 fps needs 300 bytes a microframe: the 512-byte alt setting 1
        assertEquals(512, committed.getInt(22));
        assertEquals(1, session.stream.interfaceSetting.alternate);
    }
}
