/*
 * Reads the built-in touchscreen's multitouch events straight from its evdev node and hands them
 * to a Listener as frames in display coordinates. start() finds the panel through InputManager and
 * takes the node path and raw X/Y ranges from the InputReader dump, falling back to
 * /proc/bus/input/devices for the path. It then computes scale factors and launches one reader
 * thread. That thread polls and reads input_event records and feeds each to handle(), which keeps
 * per-slot multitouch state; on each SYN_REPORT, emit() scales and rotates the active slots into
 * one frame. The slot arrays and frame buffers are used only by the reader thread, while running
 * is the volatile flag shared with stop().
 */
package io.meltano.hyperdesktop;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.view.Display;
import android.view.InputDevice;
import android.view.Surface;

import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lettura diretta degli eventi multitouch del pannello dal nodo evdev
 * (open/poll/read), su un thread dedicato di priorita' massima.
 *
 * <p>Il nodo e l'intervallo delle coordinate grezze si ricavano dal dump di InputReader;
 * scala e rotazione verso le coordinate del display si applicano qui.
 */
final class RawTouch {

    /**
     * Slot arrays hold at most 10 contacts, indexed by the kernel's ABS_MT_SLOT value.
     */
    private static final int SLOTS = 10;
    private static final int EV_SYN = 0;
    private static final int EV_ABS = 3;
    private static final int SYN_REPORT = 0;
    private static final int SYN_DROPPED = 3;
    private static final int ABS_MT_SLOT = 0x2f;
    private static final int ABS_MT_POSITION_X = 0x35;
    private static final int ABS_MT_POSITION_Y = 0x36;
    private static final int ABS_MT_TRACKING_ID = 0x39;
    private static final int ABS_MT_TOOL_TYPE = 0x37;
    private static final int MT_TOOL_PALM = 2;
    /**
     * Size of one input_event record as decoded here: 16 bytes of timeval, then a 2-byte type, a
     * 2-byte code and a 4-byte value.
     */
    private static final int EVENT_SIZE = 24;

    /** Riceve i frame gia' scalati nelle coordinate del display. */
    interface Listener {
        /**
         * Called on the reader thread for every SYN_REPORT outside a drop. Only the first count
         * entries of ids, x and y are meaningful, and the arrays are reused for the next frame, so
         * their contents hold only during the call.
         */
        void onFrame(long timeMs, int count, int[] ids, float[] x, float[] y);
        /**
         * Called after lost events (SYN_DROPPED) and when the reader stops, so the receiver can
         * forget every contact in progress.
         */
        void onReset(long timeMs);
    }

    private final String path;
    /**
     * Raw-unit to pixel factors for the natural orientation: the panel's physical size over the
     * raw axis span.
     */
    private final float scaleX;
    private final float scaleY;
    /** Raw axis minimums, subtracted before scaling so each axis starts at pixel 0. */
    private final int minX;
    private final int minY;
    private final Display display;
    private final Listener listener;
    /**
     * Physical short and long side of the display, the reference box used by the rotation math in
     * emit().
     */
    private final int naturalW;
    private final int naturalH;

    /**
     * Cleared by stop(), by the loop on exit and by the uncaught-exception handler; the loop sees
     * it at the latest after one 250 ms poll timeout.
     */
    private volatile boolean running = true;
    private Thread thread;

    // stato del protocollo multitouch
    private int slot;
    /**
     * Tracking id per slot, -1 when empty; a contact lifts when the kernel sends
     * ABS_MT_TRACKING_ID -1, and emit() then skips that slot.
     */
    private final int[] slotId = new int[SLOTS];
    private final int[] slotX = new int[SLOTS];
    private final int[] slotY = new int[SLOTS];
    /**
     * Set by SYN_DROPPED; while it is set, every EV_ABS event is ignored until the next
     * SYN_REPORT, which clears the slots instead of emitting.
     */
    private boolean dropping;
    /**
     * Counts ABS_MT_TOOL_TYPE events that report a palm; the count is only kept, and the contact
     * is still emitted.
     */
    volatile int palmReports;

    /**
     * Frame buffers filled by emit() and passed to the listener; they are reused so no frame
     * allocates.
     */
    private final int[] fIds = new int[SLOTS];
    private final float[] fX = new float[SLOTS];
    private final float[] fY = new float[SLOTS];

    private RawTouch(String path, float scaleX, float scaleY, int minX, int minY, int naturalW,
                    int naturalH, Display display, Listener listener) {
        this.path = path;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.minX = minX;
        this.minY = minY;
        this.display = display;
        this.listener = listener;
        this.naturalW = naturalW;
        this.naturalH = naturalH;
        // Every slot starts empty, so a frame before any contact reports zero touches.
        for (int i = 0; i < SLOTS; i++) {
            slotId[i] = -1;
        }
    }

    /** Apre il lettore diretto sul pannello, o null. */
    static RawTouch start(Context ctx, Display display, Listener listener) {
        // Every failure below, including any exception, ends in null, so the caller only has to
        // check the result.
        try {
            String name = touchscreenName(ctx);
            if (name == null) {
                XLog.i("[touchpad] lettura diretta: touchscreen non trovato");
                return null;
            }
            String dump = nativeDump();
            if (dump == null) {
                return null;
            }
            // The dump is tried first; the /proc listing is read only if the dump has no Path line
            // for this name.
            String path = eventNodeFromDump(dump, name);
            if (path == null) {
                path = eventNode(name);
            }
            if (path == null) {
                XLog.i("[touchpad] lettura diretta: nodo di " + name + " non trovato");
                return null;
            }
            int[] raw = rawAxes(dump, name);
            if (raw == null) {
                XLog.i("[touchpad] lettura diretta: assi grezzi di " + name + " non trovati");
                return null;
            }
            // Dimensioni fisiche in orientamento naturale (lato corto x lato lungo).
            Display.Mode mode = display.getMode();
            // Taking min and max makes the size independent of how the current mode is rotated.
            int naturalW = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            int naturalH = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            // Example: a 1080x2400 panel with raw X 0..4319 gives scaleX = 1080 / 4320 = 0.25, so
            // raw 2000 maps to pixel 500; the +1 counts both ends of the inclusive range.
            float scaleX = naturalW / (float) (raw[1] - raw[0] + 1);
            float scaleY = naturalH / (float) (raw[3] - raw[2] + 1);
            RawTouch rt = new RawTouch(path, scaleX, scaleY, raw[0], raw[2], naturalW, naturalH,
                    display, listener);
            // The thread already runs when start returns, so the listener can be called before the
            // caller has stored rt.
            rt.open(); // lancia il thread
            XLog.i("[touchpad] lettura diretta da " + path + " (" + name + "), scala "
                    + scaleX + " x " + scaleY);
            return rt;
        } catch (Throwable t) {
            XLog.e("[touchpad] lettura diretta non disponibile", t);
            return null;
        }
    }

    boolean isRunning() {
        // False once the flag is cleared or the thread has ended, for example after the node
        // closed or an error.
        return running && thread != null && thread.isAlive();
    }

    void stop() {
        // The flag is only a request; the reader thread closes the descriptor itself once it sees
        // the flag, within one poll timeout.
        running = false;
        Thread t = thread;
        // Skipped when called on the reader thread, such as from a listener callback, since a
        // thread joining itself would only wait out the 500 ms. The join is bounded, so stop may
        // return before the thread has ended.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void open() throws Exception {
        // Non-blocking, so a read with nothing pending fails with EAGAIN instead of hanging;
        // CLOEXEC keeps the descriptor out of child processes. From here on the descriptor belongs
        // to the reader thread, which closes it.
        final FileDescriptor fd = Os.open(path,
                OsConstants.O_RDONLY | OsConstants.O_CLOEXEC | OsConstants.O_NONBLOCK, 0);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(fd);
            }
        }, "HyperDesktop-rawtouch");
        thread.setPriority(Thread.MAX_PRIORITY);
        // Un errore non gestito ferma la lettura e chiude il descrittore.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Reached only if something escapes loop()'s own catch; like loop's finally block, it
            // clears the flag and closes the descriptor.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    XLog.e("[touchpad] errore nella lettura diretta", e);
                } catch (Throwable ignored) {
                }
                running = false;
                try {
                    Os.close(fd);
                } catch (Throwable ignored) {
                }
            }
        });
        thread.start();
    }

    private void loop(FileDescriptor fd) {
        // Room for 64 records per read, 1536 bytes.
        byte[] buf = new byte[EVENT_SIZE * 64];
        StructPollfd poll = new StructPollfd();
        poll.fd = fd;
        poll.events = (short) OsConstants.POLLIN;
        StructPollfd[] pfds = new StructPollfd[] { poll };
        try {
            while (running) {
                try {
                    // The 250 ms timeout wakes the loop regularly, so a cleared flag is noticed
                    // even with no touches; a timeout or zero result just retries.
                    if (Os.poll(pfds, 250) <= 0) {
                        continue;
                    }
                } catch (ErrnoException e) {
                    // A signal interrupting poll is not an error; any other errno leaves the loop
                    // through the outer catch.
                    if (e.errno == OsConstants.EINTR) {
                        continue;
                    }
                    throw e;
                }
                // stop() may have run while poll was waiting.
                if (!running) {
                    break;
                }
                int n;
                try {
                    n = Os.read(fd, buf, 0, buf.length);
                } catch (ErrnoException e) {
                    // With O_NONBLOCK, a read that finds nothing left after poll signalled gives
                    // EAGAIN; the loop simply polls again.
                    if (e.errno == OsConstants.EAGAIN) {
                        continue;
                    }
                    throw e;
                }
                if (n == 0) {
                    // Lettura di 0 byte: il nodo e' chiuso, meglio fermarsi.
                    XLog.i("[touchpad] lettura diretta: nodo chiuso, mi fermo");
                    return;
                }
                if (n < 0) {
                    continue;
                }
                // Fields are decoded little-endian, and only whole 24-byte records within the n
                // bytes read are decoded.
                ByteBuffer bb = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                int off = 0;
                while (off + EVENT_SIZE <= n) {
                    // struct input_event: timeval (16), type 2, code 2, value 4.
                    int type = bb.getShort(off + 16) & 0xffff;
                    // Masking with 0xffff turns the signed shorts into type and code values from 0
                    // to 65535.
                    int code = bb.getShort(off + 18) & 0xffff;
                    // value stays signed because a tracking id of -1 marks a lifted contact.
                    int value = bb.getInt(off + 20);
                    off += EVENT_SIZE;
                    handle(type, code, value);
                }
            }
        } catch (Throwable t) {
            // Errors are logged only if nobody asked to stop, so a failure caused by stopping
            // stays quiet.
            if (running) {
                XLog.e("[touchpad] lettura diretta interrotta", t);
            }
        } finally {
            // In ogni caso si chiude il descrittore e si avvisa il listener.
            running = false;
            try {
                Os.close(fd);
            } catch (Throwable ignored) {
            }
            try {
                // The listener hears onReset however the loop ended: by stop, a closed node or an
                // error.
                listener.onReset(SystemClock.uptimeMillis());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * One finger down arrives as ABS_MT_SLOT 0, TRACKING_ID 42, POSITION_X 300, POSITION_Y 900,
     * then SYN_REPORT, which emits a frame with id 42 at the scaled point; only EV_SYN and EV_ABS
     * are looked at.
     */
    private void handle(int type, int code, int value) {
        if (type == EV_SYN) {
            if (code == SYN_DROPPED) {
                dropping = true;
                return;
            }
            // Only SYN_REPORT closes a frame; other SYN codes are ignored.
            if (code != SYN_REPORT) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (dropping) {
                dropping = false;
                // Eventi persi: si azzerano gli slot e si riparte pulito.
                for (int i = 0; i < SLOTS; i++) {
                    slotId[i] = -1;
                }
                listener.onReset(now);
                return;
            }
            emit(now);
            return;
        }
        if (type != EV_ABS || dropping) {
            return;
        }
        switch (code) {
            case ABS_MT_SLOT:
                // A slot value outside 0..9 becomes -1, and the cases below then skip id and
                // position updates until a valid slot arrives; before the first ABS_MT_SLOT, slot
                // is 0.
                slot = (value >= 0 && value < SLOTS) ? value : -1;
                break;
            case ABS_MT_TRACKING_ID:
                if (slot >= 0) {
                    slotId[slot] = value;
                }
                break;
            case ABS_MT_POSITION_X:
                if (slot >= 0) {
                    slotX[slot] = value;
                }
                break;
            case ABS_MT_POSITION_Y:
                if (slot >= 0) {
                    slotY[slot] = value;
                }
                break;
            case ABS_MT_TOOL_TYPE:
                if (value == MT_TOOL_PALM) {
                    palmReports++;
                }
                break;
            default:
                break;
        }
    }

    /** Raccoglie i tocchi attivi, scala e ruota nelle coordinate del display, parte. */
    private void emit(long now) {
        // Rotation is read for every frame, so a turned display applies from the next frame; if
        // the query throws, the natural orientation is used.
        int rotation;
        try {
            rotation = display.getRotation();
        } catch (Throwable t) {
            rotation = Surface.ROTATION_0;
        }
        int count = 0;
        for (int i = 0; i < SLOTS; i++) {
            // Empty slots are skipped, so frame entries are packed: count is the number of active
            // slots, not the highest slot index.
            if (slotId[i] < 0) {
                continue;
            }
            float rawX = (slotX[i] - minX) * scaleX;
            float rawY = (slotY[i] - minY) * scaleY;
            float x;
            float y;
            switch (rotation) {
                // Example with naturalW 1080: the scaled point (100, 500) at ROTATION_90 becomes x
                // = 500, y = 1080 - 100 = 980.
                case Surface.ROTATION_90:
                    x = rawY;
                    y = naturalW - rawX;
                    break;
                case Surface.ROTATION_180:
                    x = naturalW - rawX;
                    y = naturalH - rawY;
                    break;
                case Surface.ROTATION_270:
                    // The ROTATION_270 case mirrors ROTATION_90: x counts down from the long side
                    // and y follows the scaled raw x.
                    x = naturalH - rawY;
                    y = rawX;
                    break;
                default:
                    x = rawX;
                    y = rawY;
                    break;
            }
            fIds[count] = slotId[i];
            fX[count] = x;
            fY[count] = y;
            count++;
        }
        listener.onFrame(now, count, fIds, fX, fY);
    }

    // ------------------------------------------------------------------
    // Device e nodo
    // ------------------------------------------------------------------

    /** Il pannello: primo touchscreen interno e non virtuale. */
    private static String touchscreenName(Context ctx) {
        // Devices are taken in the order InputManager lists their ids, and the first match wins,
        // so with two internal panels only one is used.
        InputManager im = ctx.getSystemService(InputManager.class);
        if (im == null) {
            return null;
        }
        for (int id : im.getInputDeviceIds()) {
            InputDevice d = im.getInputDevice(id);
            if (d == null || d.isVirtual() || d.isExternal()) {
                continue;
            }
            // All SOURCE_TOUCHSCREEN bits must be present; a device sharing only some of them does
            // not match.
            if ((d.getSources() & InputDevice.SOURCE_TOUCHSCREEN)
                    == InputDevice.SOURCE_TOUCHSCREEN) {
                return d.getName();
            }
        }
        return null;
    }

    /** Il nodo evdev del pannello dal dump di InputReader. */
    private static String eventNodeFromDump(String dump, String name) {
        // Matches a header line such as '  3: name', then lazily skips at most four 'Key: value'
        // lines before 'Path: /dev/input/eventN'. The quoted name keeps any regex characters in it
        // literal, and a header whose Path comes later does not match.
        Pattern p = Pattern.compile(
                "\\n\\s+\\d+: " + Pattern.quote(name)
                        + "\\n(?:\\s+[A-Za-z]+:[^\\n]*\\n){0,4}?"
                        + "\\s+Path: (/dev/input/event\\d+)");
        Matcher m = p.matcher(dump);
        return m.find() ? m.group(1) : null;
    }

    /** Il nodo evdev da /proc/bus/input/devices. */
    private static String eventNode(String name) {
        try {
            return eventNodeFromProc(name);
        } catch (Throwable t) {
            XLog.i("[touchpad] /proc/bus/input/devices non leggibile (" + t.getMessage() + ")");
            return null;
        }
    }

    private static String eventNodeFromProc(String name) throws Exception {
        // Entries are blocks of lines. An 'N: Name=' line decides whether the next 'H: Handlers='
        // line belongs to the panel, and the first eventN handler of a matching block is returned.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/bus/input/devices"))) {
            String line;
            boolean match = false;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("N: Name=")) {
                    match = line.equals("N: Name=\"" + name + "\"");
                } else if (match && line.startsWith("H: Handlers=")) {
                    // 12 is the length of 'H: Handlers='.
                    for (String h : line.substring(12).trim().split("\\s+")) {
                        if (h.startsWith("event")) {
                            return "/dev/input/" + h;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Intervalli X/Y grezzi dal dump di InputReader. */
    private static int[] rawAxes(String dump, String name) {
        int idx = -1;
        // The name can occur several times in the dump, so each occurrence is tried until its
        // section has a Raw Touch Axes block.
        String key = ": " + name + "\n";
        while ((idx = dump.indexOf(key, idx + 1)) >= 0) {
            // A section ends at the next line starting with two spaces and 'Device', or at the end
            // of the dump.
            int next = dump.indexOf("\n  Device ", idx + 1);
            String section = next > 0 ? dump.substring(idx, next) : dump.substring(idx);
            Pattern p = Pattern.compile(
                    "Raw Touch Axes:\\s*\\n\\s*X: min=(-?\\d+), max=(-?\\d+)[^\\n]*\\n"
                            + "\\s*Y: min=(-?\\d+), max=(-?\\d+)");
            Matcher m = p.matcher(section);
            if (m.find()) {
                // Order is {xMin, xMax, yMin, yMax}, the layout start() uses to compute the spans.
                return new int[] {
                        Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))
                };
            }
        }
        return null;
    }

    /** Dump di InputReader: prima da mNative, altrimenti dal dump del servizio input. */
    private static String nativeDump() {
        // A failure here is not caught locally; start() catches it and returns null.
        Object service = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.os.ServiceManager", null), "getService", "input");
        try {
            // First choice: dump() of the object in the service's mNative field, used only if it
            // returns a String.
            Object native_ = XposedHelpers.getObjectField(service, "mNative");
            Object dump = XposedHelpers.callMethod(native_, "dump");
            if (dump instanceof String) {
                return (String) dump;
            }
        } catch (Throwable ignored) {
        }
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Fallback: the service's own dump writes into the PrintWriter, which must be flushed
            // before the StringWriter is read.
            XposedHelpers.callMethod(service, "dump", new FileDescriptor(), pw, new String[0]);
            pw.flush();
            return sw.toString();
        } catch (Throwable t) {
            XLog.e("[touchpad] stato di InputReader non leggibile", t);
            return null;
        }
    }
}
