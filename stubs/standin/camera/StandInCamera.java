/*
 * Unlike a camera on the bus, nothing here runs by itself: packets exist only when readPacket is
 * called, and control values change only through controlTransfer or changeControl. Control
 * transfers, alternate settings and packet reads are serialized on the camera's own monitor, and
 * the static maps on BY_NAME.
 */
package standin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a USB UVC 1.1 camera with a USB Audio microphone, which can't be plugged in here.
 * Its description (formats, frames, controls, alt settings, audio format) gives its raw
 * descriptors and its UsbDevice; it answers control transfers from its own state and produces
 * the IN packets of its endpoints: video payloads of a test picture it draws (MJPEG, YUY2, or an
 * H.264 Annex B stream whose slices carry the picture as a JPEG), PCM samples of a sine tone, and
 * status interrupts when a control changes on the camera.
 */
public final class StandInCamera {
    static final int VID = 0x5A17, PID = 0xC0DE, VC = 0, VS = 1, AC = 2, AS = 3;
    static final int EP_STATUS = 0x81, EP_VIDEO = 0x82, EP_AUDIO = 0x83, CLOCK = 48_000_000, RATE = 48000;
    static final int CT = 1, PU = 2, XU = 3, OT = 4;
    /** Format 1 MJPEG, 2 YUY2 and 3 H.264 (frame-based), each with its frame sizes {width, height} and intervals (100 ns units). */
    static final String[] FOURCC = {"MJPG", "YUY2", "H264"};
    static final int[][][] FRAMES = {{{640, 480}, {320, 240}}, {{640, 480}, {320, 240}}, {{640, 360}, {320, 180}}};
    static final int[][] INTERVALS = {{333333, 666666, 1000000}, {333333, 666666, 1000000}, {333333, 400000}};
    /** H.264: an IDR picture (with SPS and PPS) when the stream starts and every GOP frames. */
    static final int GOP = 45;
    static final int[] ALT_PACKETS = {0x0200, 0x0400, 0x0C00, 0x1400};
    static final int AUDIO_PACKET = 96;
    static final byte[] H264_GUID = {0x48, 0x32, 0x36, 0x34, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71};
    static final byte[] YUY2_GUID = {0x59, 0x55, 0x59, 0x32, 0, 0, 0x10, 0, (byte) 0x80, 0, 0, (byte) 0xAA, 0, 0x38, (byte) 0x9B, 0x71};
    static final byte[] XU_GUID = {0x1f, 0x5c, 0x3e, 0x6a, 0x2b, 0x11, 0x4c, 0x4d, (byte) 0x91, 0x5e, 0x0f, 0x55, 0x1a, 0x2d, 0x3c, 0x4b};

    static final Map<String, StandInCamera> BY_NAME = new HashMap<>();
    static final Map<Integer, StandInCamera> BY_FD = new HashMap<>();
    static int plugged;

    /** One control: entity on an interface, selector, size, range and state. */
    static final class Ctl {
        final int iface, unit, sel, len, min, max, res, def, info, autoSel, autoMask;
        int cur;

        Ctl(int iface, int unit, int sel, int len, int min, int max, int res, int def, int info, int autoSel, int autoMask) {
            this.iface = iface; this.unit = unit; this.sel = sel; this.len = len; this.min = min; this.max = max;
            this.res = res; this.def = def; this.info = info; this.autoSel = autoSel; this.autoMask = autoMask; cur = def;
        }
    }

    public final UsbDevice device;
    /** The test's (or the start's) application: a camera of an earlier test is gone, as if unplugged. */
    final Object app = RuntimeEnvironment.getApplication();
    volatile boolean unplugged;
    final byte[] raw;
    final TreeMap<Integer, Ctl> controls = new TreeMap<>();
    final ArrayDeque<byte[]> status = new ArrayDeque<>();
    final int[] alt = new int[4];
    int requestError, streamError;
    byte[] probe, commit;
    // Streaming state
    byte[] frame;
    int frameOffset, frameNumber, fid, streamFrames;
    long nextFrameNanos, audioStartNanos, samplesSent;

    StandInCamera(String name) {
        // Camera terminal: AE mode (bitmap), exposure time absolute, focus absolute + auto, zoom absolute
        add(VC, CT, 2, 1, 1, 8, 0x09, 8, 0x03, 0, 0);
        add(VC, CT, 4, 4, 3, 2047, 1, 156, 0x0B, 2, 0x0A);
        add(VC, CT, 6, 2, 0, 250, 5, 0, 0x0B, 8, 1);
        add(VC, CT, 8, 1, 0, 1, 1, 1, 0x03, 0, 0);
        add(VC, CT, 11, 2, 100, 500, 1, 100, 0x03, 0, 0);
        // Processing unit: backlight, brightness, contrast, gain, power line, hue, saturation,
        // sharpness, gamma, white balance temperature + auto
        add(VC, PU, 1, 2, 0, 2, 1, 1, 0x03, 0, 0);
        add(VC, PU, 2, 2, -64, 64, 1, 0, 0x03, 0, 0);
        add(VC, PU, 3, 2, 0, 64, 1, 32, 0x03, 0, 0);
        add(VC, PU, 4, 2, 0, 100, 1, 0, 0x03, 0, 0);
        add(VC, PU, 5, 1, 0, 2, 1, 1, 0x03, 0, 0);
        add(VC, PU, 6, 2, -40, 40, 1, 0, 0x03, 0, 0);
        add(VC, PU, 7, 2, 0, 128, 1, 64, 0x03, 0, 0);
        add(VC, PU, 8, 2, 0, 6, 1, 3, 0x03, 0, 0);
        add(VC, PU, 9, 2, 72, 500, 1, 100, 0x03, 0, 0);
        add(VC, PU, 10, 2, 2800, 6500, 10, 4600, 0x0B, 11, 1);
        add(VC, PU, 11, 1, 0, 1, 1, 1, 0x03, 0, 0);
        // Extension unit: one vendor control (LED brightness)
        add(VC, XU, 1, 2, 0, 255, 1, 128, 0x03, 0, 0);
        // Audio feature unit: mute, volume (1/256 dB)
        add(AC, 2, 1, 1, 0, 1, 1, 0, 0x03, 0, 0);
        add(AC, 2, 2, 2, -0x2000, 0, 0x100, -0x0800, 0x03, 0, 0);
        raw = descriptors();
        device = buildDevice(name, raw);
        probe = probeBlock(1, 1, INTERVALS[0][0]);
    }

    void add(int iface, int unit, int sel, int len, int min, int max, int res, int def, int info, int autoSel, int autoMask) {
        controls.put(iface << 16 | unit << 8 | sel, new Ctl(iface, unit, sel, len, min, max, res, def, info, autoSel, autoMask));
    }

    // ---- plugging ----

    /** Builds the camera and adds it to Robolectric's UsbManager, without permission. */
    public static StandInCamera plugIn(Context context) {
        StandInCamera camera;
        synchronized (BY_NAME) {
            BY_NAME.values().removeIf(c -> !c.present());
            BY_FD.values().removeIf(c -> !c.present());
            camera = new StandInCamera("/dev/bus/usb/001/" + String.format("%03d", 2 + plugged++));
            BY_NAME.put(camera.device.getDeviceName(), camera);
        }
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera.device, false);
        return camera;
    }

    /** A plain USB device that is not a camera (mass storage, one bulk interface). */
    public static UsbDevice plugInOtherDevice(Context context) {
        UsbInterface storage = new UsbInterface(0, 0, null, 8, 6, 80);
        storage.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbDevice other;
        synchronized (BY_NAME) {
            other = build("/dev/bus/usb/001/" + String.format("%03d", 2 + plugged++), 0x5A17, 0x0D15, 0, 0, 0, "Stand-in Disk",
                    new UsbInterface[]{storage});
        }
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(other, false);
        return other;
    }

    public void unplug(Context context) {
        unplugged = true;
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        synchronized (BY_NAME) {
            BY_NAME.remove(device.getDeviceName());
            BY_FD.values().removeIf(c -> c == this);
        }
    }

    public static StandInCamera forFileDescriptor(int fd) {
        synchronized (BY_NAME) {
            StandInCamera camera = BY_FD.get(fd);
            return camera != null && camera.present() ? camera : null;
        }
    }

    boolean present() {
        return !unplugged && RuntimeEnvironment.getApplication() == app;
    }

    static StandInCamera forDevice(UsbDevice device) {
        synchronized (BY_NAME) {
            return device == null ? null : BY_NAME.get(device.getDeviceName());
        }
    }

    static void opened(int fd, StandInCamera camera) {
        synchronized (BY_NAME) {
            BY_FD.put(fd, camera);
        }
    }

    static void closed(int fd) {
        synchronized (BY_NAME) {
            BY_FD.remove(fd);
        }
    }

    byte[] rawDescriptors() {
        return raw.clone();
    }

    // ---- descriptors ----

    /** A growing byte array with descriptor helpers; open() starts a descriptor, close() sets its bLength. */
    static final class Out {
        byte[] b = new byte[1024];
        int n, start;

        Out b(int... v) {
            for (int x : v) {
                if (n == b.length) b = Arrays.copyOf(b, n * 2);
                b[n++] = (byte) x;
            }
            return this;
        }

        Out w(int v) { return b(v, v >> 8); }

        Out dw(int v) { return b(v, v >> 8, v >> 16, v >> 24); }

        Out bytes(byte[] v) { for (byte x : v) b(x); return this; }

        Out open(int type, int... v) { close(); start = n; return b(0, type).b(v); }

        Out close() { if (start < n) b[start] = (byte) (n - start); start = n; return this; }

        void w(int at, int v) { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); }
    }

    static int frameBytes(int format, int frame) {
        return FRAMES[format - 1][frame - 1][0] * FRAMES[format - 1][frame - 1][1] * 2;
    }

    static byte[] descriptors() {
        Out o = new Out();
        o.open(1).w(0x0200).b(0xEF, 2, 1, 64).w(VID).w(PID).w(0x0100).b(1, 2, 3, 1);
        int config = o.close().n;
        o.open(2).w(0).b(4, 1, 0, 0x80, 250);
        o.open(0x0B, VC, 2, 0x0E, 0x03, 0, 0);
        o.open(4, VC, 0, 1, 0x0E, 1, 0, 0);
        int vcStart = o.close().n;
        o.open(0x24, 1).w(0x0110).w(0).dw(CLOCK).b(1, VS);
        // Camera terminal: bmControls bits 1 AE mode, 3 exposure abs, 5 focus abs, 9 zoom abs, 17 focus auto
        o.open(0x24, 2, CT).w(0x0201).b(0, 0).w(0).w(0).w(0).b(3, 0x2A, 0x02, 0x02);
        // Processing unit: bits 0-6, 8 backlight, 9 gain, 10 power line, 12 white balance auto
        o.open(0x24, 5, PU, CT).w(0x4000).b(2, 0x7F, 0x17, 0, 0);
        o.open(0x24, 6, XU).bytes(XU_GUID).b(1, 1, PU, 1, 0x01, 0);
        o.open(0x24, 3, OT).w(0x0101).b(0, XU, 0);
        o.w(vcStart + 5, o.close().n - vcStart);
        o.open(5, EP_STATUS, 3).w(16).b(8);
        o.open(0x25, 3).w(16);
        o.open(4, VS, 0, 0, 0x0E, 2, 0, 0);
        int vsStart = o.close().n;
        o.open(0x24, 1, FOURCC.length).w(0).b(EP_VIDEO, 0, OT, 0, 0, 0, 1, 0, 0, 0);
        for (int f = 1; f <= FOURCC.length; f++) {
            int[][] frames = FRAMES[f - 1];
            int[] intervals = INTERVALS[f - 1];
            if (f == 1) o.open(0x24, 6, f, frames.length, 1, 1, 0, 0, 0, 0);
            else if (f == 2) o.open(0x24, 4, f, frames.length).bytes(YUY2_GUID).b(16, 1, 0, 0, 0, 0);
            else o.open(0x24, 0x10, f, frames.length).bytes(H264_GUID).b(16, 1, 16, 9, 0, 0, 1);
            for (int i = 1; i <= frames.length; i++) {
                int size = frameBytes(f, i), bits = size * 8;
                o.open(0x24, f == 1 ? 7 : f == 2 ? 5 : 0x11, i, 0).w(frames[i - 1][0]).w(frames[i - 1][1]).dw(bits * 10).dw(bits * 30);
                // Frame-based frames give the bytes per line (0: variable) after the interval count, not a buffer size before it.
                if (f == 3) o.dw(intervals[0]).b(intervals.length).dw(0);
                else o.dw(size).dw(intervals[0]).b(intervals.length);
                for (int iv : intervals) o.dw(iv);
            }
            o.open(0x24, 0x0D, 1, 1, 4);
        }
        o.w(vsStart + 4, o.close().n - vsStart);
        for (int a = 1; a <= ALT_PACKETS.length; a++) {
            o.open(4, VS, a, 1, 0x0E, 2, 0, 0);
            o.open(5, EP_VIDEO, 5).w(ALT_PACKETS[a - 1]).b(1);
        }
        // USB Audio function: a microphone, 16-bit mono PCM at 48 kHz
        o.open(0x0B, AC, 2, 1, 2, 0, 0);
        o.open(4, AC, 0, 0, 1, 1, 0, 0);
        int acStart = o.close().n;
        o.open(0x24, 1).w(0x0100).w(0).b(1, AS);
        o.open(0x24, 2, 1).w(0x0201).b(0, 1).w(0).b(0, 0);
        o.open(0x24, 6, 2, 1, 1, 0x03, 0x00, 0);
        o.open(0x24, 3, 3).w(0x0101).b(0, 2, 0);
        o.w(acStart + 5, o.close().n - acStart);
        o.open(4, AS, 0, 0, 1, 2, 0, 0);
        o.open(4, AS, 1, 1, 1, 2, 0, 0);
        o.open(0x24, 1, 3, 1).w(1);
        o.open(0x24, 2, 1, 1, 2, 16, 1).b(RATE, RATE >> 8, RATE >> 16);
        o.open(5, EP_AUDIO, 5).w(AUDIO_PACKET).b(4, 0, 0);
        o.open(0x25, 1, 1, 0).w(0);
        o.close();
        o.w(config + 2, o.n - config);
        return Arrays.copyOf(o.b, o.n);
    }

    /** The UsbDevice with the interfaces and endpoints that the descriptors list. */
    static UsbDevice buildDevice(String name, byte[] raw) {
        List<UsbInterface> interfaces = new ArrayList<>();
        List<UsbEndpoint> endpoints = new ArrayList<>();
        for (int i = 0; i < raw.length; i += raw[i] & 0xff) {
            if (raw[i + 1] == 4) {
                if (!interfaces.isEmpty()) interfaces.get(interfaces.size() - 1).setEndpoints(endpoints.toArray(new UsbEndpoint[0]));
                endpoints.clear();
                interfaces.add(new UsbInterface(raw[i + 2], raw[i + 3], null, raw[i + 5], raw[i + 6], raw[i + 7]));
            } else if (raw[i + 1] == 5) {
                endpoints.add(new UsbEndpoint(raw[i + 2] & 0xff, raw[i + 3], (raw[i + 4] & 0xff) | (raw[i + 5] & 0xff) << 8, raw[i + 6]));
            }
        }
        interfaces.get(interfaces.size() - 1).setEndpoints(endpoints.toArray(new UsbEndpoint[0]));
        return build(name, VID, PID, 0xEF, 2, 1, "Stand-in UVC Camera", interfaces.toArray(new UsbInterface[0]));
    }

    static UsbDevice build(String name, int vid, int pid, int cls, int sub, int proto, String product, UsbInterface[] interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(interfaces);
        final String serial = "SI" + name.substring(name.length() - 3);
        return new UsbDevice.Builder(name, vid, pid, cls, sub, proto, "Stand-in", product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, true, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    // ---- control transfers ----

    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (!present()) return -1;
        ByteBuffer data = ByteBuffer.wrap(buffer == null ? new byte[0] : buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        boolean in = (requestType & 0x80) != 0;
        switch (requestType & 0x7f) {
            case 0x00: // standard, device: GET_DESCRIPTOR
                if (request == 6 && in) return reply(data, descriptor(value >> 8, value & 0xff));
                // SET_CONFIGURATION (9) succeeds without effect and keeps the alternate settings
                // and streaming state, whereas a USB device returns every interface to alternate
                // setting 0 on it.
                return request == 9 ? 0 : -1;
            case 0x01: // standard, interface: SET_INTERFACE
                return request == 11 && setInterface(index, value) ? 0 : -1;
            case 0x02: // standard, endpoint: CLEAR_FEATURE(ENDPOINT_HALT)
                if (request != 1 || value != 0) return -1;
                // Any endpoint index is accepted, whereas a USB device stalls a request for an
                // endpoint it lacks; on the video endpoint the frame being sent is dropped.
                if (index == EP_VIDEO) frame = null;
                return 0;
            case 0x21: // class, interface
                if ((index & 0xff) == VS && index >> 8 == 0) return streaming(in, request, value >> 8, data);
                if ((index & 0xff) == VC && index >> 8 == 0 && value >> 8 == 2 && in && request == 0x81)
                    return reply(data, new byte[]{(byte) requestError});
                // Audio feature unit requests take this UVC path too: the channel in the low byte
                // of wValue is ignored, and failures set the UVC request error code. 0x85, 0x86
                // and 0x87 are answered as GET_LEN, GET_INFO and GET_DEF, which USB Audio 1.0 does
                // not define (its 0x85 is GET_MEM).
                return control(in, request, (index & 0xff) << 16 | (index & 0xff00) | value >> 8, data);
            case 0x22: // class, endpoint: audio sampling frequency
                if ((index & 0xff) != EP_AUDIO || value >> 8 != 1) return -1;
                if (in) return reply(data, new byte[]{(byte) RATE, (byte) (RATE >> 8), (byte) (RATE >> 16)});
                return request == 1 && length >= 3 && (data.getShort(0) & 0xffff | (data.get(2) & 0xff) << 16) == RATE ? length : -1;
            default:
                return -1;
        }
    }

    static int reply(ByteBuffer data, byte[] bytes) {
        if (bytes == null) return -1;
        int n = Math.min(bytes.length, data.remaining());
        data.put(bytes, 0, n);
        return n;
    }

    byte[] descriptor(int type, int index) {
        if (type == 1) return Arrays.copyOf(raw, 18);
        if (type == 2) return Arrays.copyOfRange(raw, 18, raw.length);
        if (type != 3) return null;
        String name = device.getDeviceName();
        String[] strings = {null, "Stand-in", "Stand-in UVC Camera", "SI" + name.substring(name.length() - 3)};
        if (index >= strings.length) return null;
        byte[] text = index == 0 ? new byte[]{9, 4} : strings[index].getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        byte[] d = new byte[text.length + 2];
        d[0] = (byte) d.length;
        d[1] = 3;
        System.arraycopy(text, 0, d, 2, text.length);
        return d;
    }

    int fail(int code) {
        requestError = code;
        return -1;
    }

    /** UVC (and UAC) unit and terminal controls: GET_CUR/MIN/MAX/RES/LEN/INFO/DEF and SET_CUR. */
    int control(boolean in, int request, int key, ByteBuffer data) {
        Ctl c = controls.get(key);
        if (c == null) {
            boolean unit = controls.ceilingKey(key & ~0xff) != null && (controls.ceilingKey(key & ~0xff) >> 8) == key >> 8;
            return fail(unit ? 0x06 : 0x05);
        }
        if (!in) {
            if (request != 1) return fail(0x07);
            if (data.remaining() != c.len) return fail(0x04);
            int v = c.len == 1 ? data.get(0) : c.len == 2 ? data.getShort(0) : data.getInt(0);
            if (c.min >= 0 && c.len < 4) v &= c.len == 1 ? 0xff : 0xffff;
            if ((info(c) & 0x04) != 0) return fail(0x02);
            boolean bitmap = c.iface == VC && c.unit == CT && c.sel == 2;
            if (bitmap ? Integer.bitCount(v) != 1 || (v & c.res) == 0 : v < c.min || v > c.max || (v - c.min) % c.res != 0)
                return fail(0x04);
            set(c, v, false);
            requestError = 0;
            return c.len;
        }
        int v;
        switch (request) {
            case 0x81: v = c.cur; break;
            case 0x82: v = c.min; break;
            case 0x83: v = c.max; break;
            case 0x84: v = c.res; break;
            case 0x85: requestError = 0; return reply(data, new byte[]{(byte) c.len, 0});
            case 0x86: requestError = 0; return reply(data, new byte[]{(byte) info(c)});
            case 0x87: v = c.def; break;
            default: return fail(0x07);
        }
        requestError = 0;
        return reply(data, le(v, c.len));
    }

    static byte[] le(int v, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) b[i] = (byte) (v >> 8 * i);
        return b;
    }

    /** Bit 2 (disabled due to automatic mode) follows the control's auto control. */
    int info(Ctl c) {
        Ctl auto = c.autoSel == 0 ? null : controls.get(c.iface << 16 | c.unit << 8 | c.autoSel);
        return c.info | (auto != null && (auto.cur & c.autoMask) != 0 ? 0x04 : 0);
    }

    /** Sets a value; a change on the camera, or a change of a dependent control's state, is reported on the interrupt endpoint. */
    void set(Ctl c, int v, boolean onCamera) {
        if (c.cur == v) return;
        int[] before = new int[64];
        List<Ctl> dependents = new ArrayList<>();
        for (Ctl d : controls.values())
            if (d.autoSel == c.sel && d.unit == c.unit && d.iface == c.iface) {
                before[dependents.size()] = info(d);
                dependents.add(d);
            }
        c.cur = v;
        if (c.iface != VC) return;
        if (onCamera) status.add(statusPacket(c, 0, le(v, c.len)));
        for (int i = 0; i < dependents.size(); i++) {
            Ctl d = dependents.get(i);
            if (info(d) != before[i]) status.add(statusPacket(d, 1, new byte[]{(byte) info(d)}));
        }
    }

    static byte[] statusPacket(Ctl c, int attribute, byte[] value) {
        byte[] p = new byte[5 + value.length];
        p[0] = 1;
        p[1] = (byte) c.unit;
        p[3] = (byte) c.sel;
        p[4] = (byte) attribute;
        System.arraycopy(value, 0, p, 5, value.length);
        return p;
    }

    /** As if the control were changed on the camera (a button on it): the value changes and a status interrupt is queued. */
    public synchronized void changeControl(int unitId, int selector, int value) {
        Ctl c = controls.get(VC << 16 | unitId << 8 | selector);
        if (c == null) throw new IllegalArgumentException("No control " + unitId + "/" + selector);
        set(c, Math.max(c.min, Math.min(c.max, value)), true);
    }

    // ---- probe / commit ----

    /** A UVC 1.1 probe block for a format, frame and the supported interval nearest to the one asked. */
    static byte[] probeBlock(int format, int frame, int interval) {
        int best = INTERVALS[format - 1][0];
        for (int iv : INTERVALS[format - 1]) if (Math.abs(iv - interval) < Math.abs(best - interval)) best = iv;
        int size = frameBytes(format, frame);
        // Bytes each 125 us microframe must carry (MJPEG and H.264 frames are taken at a quarter of the raw size)
        long need = (long) (format == 2 ? size : size / 4) * 1250 / best + 12;
        int payload = 0;
        for (int p : ALT_PACKETS) {
            payload = (p & 0x7ff) * ((p >> 11) + 1);
            if (payload >= need) break;
        }
        ByteBuffer b = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 1).put(2, (byte) format).put(3, (byte) frame).putInt(4, best);
        b.putInt(18, size).putInt(22, payload).putInt(26, CLOCK).put(30, (byte) 3).put(31, (byte) 1).put(32, (byte) 1).put(33, (byte) 1);
        return b.array();
    }

    int streaming(boolean in, int request, int selector, ByteBuffer data) {
        if (selector == 6 && in && request == 0x81) return reply(data, new byte[]{(byte) streamError});
        if (selector != 1 && selector != 2) return fail(0x06);
        if (in) {
            requestError = 0;
            byte[] cur = selector == 1 ? probe : commit != null ? commit : probe;
            int format = cur[2], frame = cur[3];
            switch (request) {
                case 0x81: return reply(data, cur);
                case 0x82: return reply(data, probeBlock(format, frame, INTERVALS[format - 1][0]));
                case 0x83: return reply(data, probeBlock(format, frame, INTERVALS[format - 1][INTERVALS[format - 1].length - 1]));
                case 0x87: return reply(data, probeBlock(1, 1, INTERVALS[0][0]));
                case 0x85: return reply(data, new byte[]{34, 0});
                case 0x86: return reply(data, new byte[]{3});
                default: return fail(0x07);
            }
        }
        if (request != 1) return fail(0x07);
        if (data.remaining() < 26) return fail(0x04);
        int fmt = data.get(2), frm = data.get(3);
        if (fmt < 1 || fmt > FOURCC.length || frm < 1 || frm > FRAMES[fmt - 1].length) return fail(0x04);
        byte[] negotiated = probeBlock(fmt, frm, data.getInt(4));
        if (selector == 1) {
            probe = negotiated;
        } else {
            commit = negotiated;
            frame = null;
            nextFrameNanos = System.nanoTime();
            streamFrames = 0;
        }
        requestError = 0;
        return data.remaining();
    }

    boolean hasInterface(int interfaceNumber) {
        return interfaceNumber >= 0 && interfaceNumber < alt.length;
    }

    public synchronized boolean setInterface(int interfaceNumber, int alternateSetting) {
        int max = interfaceNumber == VS ? ALT_PACKETS.length : interfaceNumber == AS ? 1 : interfaceNumber == VC || interfaceNumber == AC ? 0 : -1;
        if (alternateSetting < 0 || alternateSetting > max || !present()) return false;
        alt[interfaceNumber] = alternateSetting;
        if (interfaceNumber == VS) {
            frame = null;
            nextFrameNanos = System.nanoTime();
            streamFrames = 0;
        } else if (interfaceNumber == AS) {
            audioStartNanos = System.nanoTime();
            samplesSent = 0;
        }
        return true;
    }

    // ---- IN packets ----

    public synchronized byte[] readPacket(int endpointAddress) {
        if (!present()) return null;
        switch (endpointAddress) {
            case EP_STATUS: return status.poll();
            case EP_VIDEO: return alt[VS] == 0 || commit == null ? null : videoPacket();
            case EP_AUDIO: return alt[AS] == 0 ? null : audioPacket();
            default: return null;
        }
    }

    byte[] videoPacket() {
        long now = System.nanoTime();
        int interval = ByteBuffer.wrap(commit).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        // A real isochronous endpoint yields at most one payload per bus interval; here every read
        // returns the next payload at once, so a frame's packets come as fast as they are read,
        // and only the start of each frame waits for nextFrameNanos.
        if (frame == null || frameOffset >= frame.length) {
            if (now < nextFrameNanos) return null;
            nextFrameNanos = Math.max(nextFrameNanos + interval * 100L, now);
            frame = render(commit[2], commit[3], frameNumber++, streamFrames++ % GOP == 0);
            frameOffset = 0;
            fid ^= 1;
        }
        int p = ALT_PACKETS[alt[VS] - 1], max = (p & 0x7ff) * ((p >> 11) + 1);
        int n = Math.min(max - 12, frame.length - frameOffset);
        boolean eof = frameOffset + n == frame.length;
        ByteBuffer b = ByteBuffer.allocate(12 + n).order(ByteOrder.LITTLE_ENDIAN);
        long ticks = now / 1000 * (CLOCK / 1_000_000);
        b.put((byte) 12).put((byte) (0x80 | 0x08 | 0x04 | fid | (eof ? 0x02 : 0)));
        // The SOF count is milliseconds cut to 16 bits, whereas a USB frame number has 11 bits and
        // wraps at 2048.
        b.putInt((int) (frameNumber * (long) interval * (CLOCK / 1_000_000) / 10)).putInt((int) ticks).putShort((short) (now / 1_000_000));
        b.put(frame, frameOffset, n);
        frameOffset += n;
        return b.array();
    }

    byte[] audioPacket() {
        // A real microphone sends one packet each 1 ms, and what the host does not take is lost.
        // Here the samples due since the alternate setting was chosen build up, and late reads get
        // them in packets of at most AUDIO_PACKET/2 = 48 samples until they catch up.
        long due = (System.nanoTime() - audioStartNanos) * RATE / 1_000_000_000L - samplesSent;
        int n = (int) Math.min(due, AUDIO_PACKET / 2);
        if (n <= 0) return null;
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++, samplesSent++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * samplesSent / RATE)));
        return b.array();
    }

    // ---- the picture ----

    /**
     * Colour bars, a moving white bar and the frame number; MJPEG as a JPEG of it, H.264 as an
     * access unit whose slice carries that JPEG (an IDR one when idr), YUY2 computed from it.
     */
    static byte[] render(int format, int frameIndex, int number, boolean idr) {
        int w = FRAMES[format - 1][frameIndex - 1][0], h = FRAMES[format - 1][frameIndex - 1][1];
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            paint.setColor(bars[i]);
            canvas.drawRect(i * w / 8f, 0, (i + 1) * w / 8f, h * 3 / 4f, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, h * 3 / 4f, w, h, paint);
        paint.setColor(Color.WHITE);
        int x = number * 8 % w;
        canvas.drawRect(x, 0, x + w / 32f, h, paint);
        paint.setTextSize(h / 10f);
        canvas.drawText("Stand-in #" + number, w / 20f, h - h / 16f, paint);
        if (format != 2) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            return format == 1 ? jpeg.toByteArray() : accessUnit(jpeg.toByteArray(), idr, w, h);
        }
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] yuy2 = new byte[w * h * 2];
        for (int i = 0; i < px.length; i += 2) {
            int a = px[i], b = px[i + 1];
            int r = (Color.red(a) + Color.red(b)) / 2, g = (Color.green(a) + Color.green(b)) / 2, bl = (Color.blue(a) + Color.blue(b)) / 2;
            yuy2[i * 2] = (byte) luma(a);
            yuy2[i * 2 + 1] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128));
            yuy2[i * 2 + 2] = (byte) luma(b);
            yuy2[i * 2 + 3] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128));
        }
        return yuy2;
    }

    static int luma(int c) {
        return ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16;
    }

    // ---- H.264 ----

    /**
     * One H.264 access unit in Annex B form: before an IDR slice a Constrained Baseline SPS (the
     * picture's size in macroblocks, cropped to the frame) and a PPS; then the slice, whose data
     * is the picture as a JPEG (no real H.264 coding).
     */
    static byte[] accessUnit(byte[] picture, boolean idr, int width, int height) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        if (idr) {
            int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16, crop = (mbHeight * 16 - height) / 2;
            Bits sps = new Bits().u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                    .ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1).u(1, crop > 0 ? 1 : 0);
            if (crop > 0) sps.ue(0).ue(0).ue(0).ue(crop);
            nal(au, 0x67, sps.u(1, 0).trailing());
            nal(au, 0x68, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                    .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).trailing());
        }
        nal(au, idr ? 0x65 : 0x41, picture);
        return au.toByteArray();
    }

    /** A NAL unit after a start code, with emulation prevention bytes where its payload has 00 00 0x (x <= 3). */
    static void nal(ByteArrayOutputStream out, int header, byte[] payload) {
        out.write(new byte[]{0, 0, 0, 1, (byte) header}, 0, 5);
        int zeros = 0;
        for (byte b : payload) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        if (zeros > 0) out.write(3);
    }

    /** An RBSP bit writer: fixed-length fields and Exp-Golomb codes (ue; se(0) is ue(0)). */
    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, count;

        Bits u(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (v >> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int n = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(n - 1, 0).u(n, v + 1);
        }

        /** The stop bit, then zeros to the byte boundary. */
        byte[] trailing() {
            u(1, 1);
            while (count != 0) u(1, 0);
            return bytes.toByteArray();
        }
    }
}
