/*
 * Stand-in for the phone around the module, shared by the start and the tests: the parts of
 * system_server, SystemUI and the hardware that Robolectric lacks, only as much as the module
 * calls, with the firmware classes of stubs/com/android. install() puts them in place after the
 * module has loaded; plug(), unplug() and key() then play the phone's events through the members
 * the module hooks, as the firmware would call them.
 */
package io.meltano.hyperdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;

import com.android.server.LocalServices;
import com.android.server.display.DisplayControl;
import com.android.server.display.SecondaryDisplayPolicy;
import com.android.server.input.InputManagerService;
import com.android.server.wm.ActivityStartController;
import com.android.systemui.display.ui.view.ExternalDisplayConnectionDialogDelegate;
import com.android.systemui.display.ui.viewmodel.ConnectingDisplayViewModel;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

final class Phone {

    /**
     * system_server's window and display managers: the monitor, once plugged, has the focus, and
     * its screenshot is a small red image.
     */
    static final class Services {
        int getTopFocusedDisplayId() { return monitor; }

        Services systemScreenshot(int displayId) { return this; }

        Bitmap asBitmap() {
            Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            return b;
        }
    }

    /**
     * One process of the phone: broadcasts aimed at another package (setPackage) do not reach
     * the receivers it registers, as on Android.
     */
    static final class Process extends ContextWrapper {
        private final String pkg;
        private final Map<BroadcastReceiver, BroadcastReceiver> own = new ConcurrentHashMap<>();

        Process(Context base, String pkg) {
            super(base);
            this.pkg = pkg;
        }

        @Override public Intent registerReceiver(BroadcastReceiver r, IntentFilter f, String permission,
                                                 Handler h, int flags) {
            return super.registerReceiver(own(r), f, permission, h, flags);
        }

        @Override public void unregisterReceiver(BroadcastReceiver r) {
            super.unregisterReceiver(own(r));
        }

        private BroadcastReceiver own(BroadcastReceiver r) {
            return own.computeIfAbsent(r, k -> new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (i.getPackage() != null && !i.getPackage().equals(pkg)) return;
                    r.setPendingResult(getPendingResult());
                    r.onReceive(c, i);
                }
            });
        }
    }

    /**
     * Android's queue of ordered broadcasts, named in robolectric.properties: one is delivered
     * after the one before it has reached its result receiver. Robolectric would hand a receiver
     * the pending result of the next one before it runs, and finish that one twice.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class OrderedBroadcasts extends ShadowContextImpl {
        private static final Deque<Runnable> queue = new ArrayDeque<>();
        private static boolean busy;

        @Implementation
        @Override protected void sendOrderedBroadcast(Intent intent, String permission, BroadcastReceiver result,
                                                      Handler h, int code, String data, Bundle extras) {
            if (result == null) {
                super.sendOrderedBroadcast(intent, permission, null, h, code, data, extras);
                return;
            }
            BroadcastReceiver last = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    result.setPendingResult(getPendingResult());
                    result.onReceive(c, i);
                    next();
                }
            };
            queue.add(() -> super.sendOrderedBroadcast(intent, permission, last, h, code, data, extras));
            if (!busy) next();
        }

        private static void next() {
            Runnable send = queue.poll();
            busy = send != null;
            if (busy) send.run();
        }
    }

    /**
     * The touchscreen's evdev node, named in robolectric.properties: Os.open of NODE gives its
     * descriptor, Os.poll waits for records and Os.read hands them over as the kernel does,
     * 24-byte input_event records, EAGAIN when none is left. Other files keep Robolectric's
     * ShadowLinux.
     */
    @Implements(className = "libcore.io.Linux")
    public static class Touchscreen extends ShadowLinux {
        static final String NODE = "/dev/input/event2";
        private static final FileDescriptor FD = new FileDescriptor();
        private static final ByteArrayOutputStream queued = new ByteArrayOutputStream();

        /** The driver reports (type, code, value) triples. */
        static synchronized void write(int... event) {
            ByteBuffer b = ByteBuffer.allocate(event.length / 3 * 24).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < event.length; i += 3)
                b.putLong(0).putLong(0).putShort((short) event[i]).putShort((short) event[i + 1]).putInt(event[i + 2]);
            queued.write(b.array(), 0, b.capacity());
            Touchscreen.class.notifyAll();
        }

        @Implementation
        @Override protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            return NODE.equals(path) ? FD : super.open(path, flags, mode);
        }

        @Implementation
        protected int poll(StructPollfd[] fds, int timeoutMs) {
            if (fds[0].fd != FD) return 0;
            synchronized (Touchscreen.class) {
                try {
                    if (queued.size() == 0) Touchscreen.class.wait(timeoutMs);
                } catch (InterruptedException e) {
                    return 0;
                }
                fds[0].revents = (short) (queued.size() > 0 ? OsConstants.POLLIN : 0);
                return queued.size() > 0 ? 1 : 0;
            }
        }

        @Implementation
        protected int readBytes(FileDescriptor fd, Object buffer, int offset, int count) throws ErrnoException {
            if (fd != FD) return 0;
            synchronized (Touchscreen.class) {
                if (queued.size() == 0) throw new ErrnoException("read", OsConstants.EAGAIN);
                byte[] all = queued.toByteArray();
                int n = Math.min(count, all.length) / 24 * 24;
                System.arraycopy(all, 0, buffer, offset, n);
                queued.reset();
                queued.write(all, n, all.length - n);
                return n;
            }
        }
    }

    /**
     * Android's pipes, named in robolectric.properties: Robolectric makes a pipe of a plain file,
     * whose reader can reach its end before the writer has written; a FIFO makes the reader wait
     * for the writer's data or its close, as a pipe does.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pipes extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            File fifo = RuntimeEnvironment.getTempDirectory().create("pipes").resolve(UUID.randomUUID().toString()).toFile();
            try {
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The write end first: it opens for reading too, so neither open waits for the other.
            ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_WRITE_ONLY);
            ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
            fifo.delete();
            return new ParcelFileDescriptor[]{read, write};
        }
    }

    /**
     * system_server's input service, as far as the module reads it: the reader's dump, which
     * names the touchscreen's node and raw ranges (RAW_X by RAW_Y units).
     */
    static final class InputService {
        static final int RAW_X = 1280, RAW_Y = 1880;
        final InputService mNative = this;

        String dump() {
            return "Event Hub State:\n  Devices:\n    3: touch_panel\n      Classes: TOUCH | TOUCH_MT\n"
                    + "      Path: " + Touchscreen.NODE + "\nInput Reader State:\n  Device 3: touch_panel\n"
                    + "    Raw Touch Axes:\n      X: min=0, max=" + (RAW_X - 1) + ", flat=0, fuzz=0, resolution=0\n"
                    + "      Y: min=0, max=" + (RAW_Y - 1) + ", flat=0, fuzz=0, resolution=0\n";
        }
    }

    /** Events system_server's input manager was given to inject, in order. */
    static final List<InputEvent> injected = new CopyOnWriteArrayList<>();

    /** The panel's power modes, in the order system_server set them. */
    static final List<Integer> powerModes = new CopyOnWriteArrayList<>();
    /** The monitor's display id, or -1 while none is plugged. */
    static volatile int monitor = -1;
    /** system_server's window classes, not public. */
    private static final Class<?> DISPLAY_CONTENT = XposedHelpers.findClass("com.android.server.wm.DisplayContent", null);
    private static final Class<?> TASK_DISPLAY_AREA = XposedHelpers.findClass("com.android.server.wm.TaskDisplayArea", null);
    private static Object displayContent;
    private static Member intercept;

    /** Puts the phone's parts in place, once the module has loaded into its processes. */
    static Application install(Application app) throws Throwable {
        Services services = new Services();
        Context system = new Process(ActivityThread.currentActivityThread().getSystemContext(), "android");
        hook(ActivityThread.class.getDeclaredMethod("getSystemContext"),
                p -> p.setResult(system));
        hook(LocalServices.class.getDeclaredMethod("getService", Class.class), p -> {
            if (((Class<?>) p.args[0]).getName().endsWith("ManagerInternal")) p.setResult(services);
        });
        // A key the module lets through passes to the user (1).
        intercept = InputManagerService.class.getDeclaredMethod("interceptKeyBeforeQueueing", KeyEvent.class, int.class);
        hook(intercept, p -> p.setResult(1));
        // The touchscreen and the input service; injected events reach the monitor.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(3).setName("touch_panel").setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        InputService input = new InputService();
        hook(ServiceManager.class.getDeclaredMethod("getService", String.class), p -> {
            if ("input".equals(p.args[0])) p.setResult(input);
        });
        hook(InputManager.class.getDeclaredMethod("injectInputEvent", InputEvent.class, int.class), p -> {
            injected.add((InputEvent) p.args[0]);
            if (p.args[0] instanceof MotionEvent e && e.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE)
                XLog.i("[phone] puntatore del monitor a (" + (int) e.getX() + ", " + (int) e.getY() + ")");
            p.setResult(true);
        });
        // The panel: one internal display whose power modes are kept.
        IBinder token = new Binder();
        SurfaceControl.StaticDisplayInfo info = new SurfaceControl.StaticDisplayInfo();
        info.isInternal = true;
        hook(DisplayControl.class.getDeclaredMethod("getPhysicalDisplayIds"), p -> p.setResult(new long[]{7}));
        hook(DisplayControl.class.getDeclaredMethod("getPhysicalDisplayToken", long.class), p -> p.setResult(token));
        hook(SurfaceControl.class.getDeclaredMethod("getStaticDisplayInfo", long.class), p -> p.setResult(info));
        hook(SurfaceControl.class.getDeclaredMethod("setDisplayPowerMode", IBinder.class, int.class), p -> {
            if (p.args[0] == token) powerModes.add((Integer) p.args[1]);
            p.setResult(null);
        });
        // system_server's bodies that need a whole window manager: starting a home and removing a
        // display end here.
        hook(ActivityStartController.class.getDeclaredMethod("startHomeActivity", Intent.class,
                ActivityInfo.class, String.class, TASK_DISPLAY_AREA), p -> {
            XLog.i("[phone] home " + ((ActivityInfo) p.args[1]).name + " avviata sul display " + monitor);
            p.setResult(null);
        });
        hook(DISPLAY_CONTENT.getDeclaredMethod("removeImmediately"), p -> p.setResult(null));
        // SystemUI's application, in its own process.
        Application systemUi = new Application();
        XposedHelpers.callMethod(systemUi, "attachBaseContext", new Process(app, "com.android.systemui"));
        return systemUi;
    }

    /**
     * Plugs a monitor: its display appears, system_server makes its DisplayContent (the hooked
     * constructor), applies its mirror policy and starts the stock home on it, and SystemUI shows
     * the connect dialog, where the user chooses Desktop if it is offered.
     */
    static int plug() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        monitor = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        Display display = app.getSystemService(DisplayManager.class).getDisplay(monitor);
        displayContent = allocate(DISPLAY_CONTENT);
        ReflectionHelpers.setField(displayContent, "mDisplayId", monitor);
        ReflectionHelpers.setField(displayContent, "mDisplay", display);
        XposedBridge.invokeHooked(DISPLAY_CONTENT.getDeclaredConstructors()[0], displayContent,
                new Object[]{display, null, null});
        XposedHelpers.callMethod(new SecondaryDisplayPolicy(app), "forceEnableMirrorBuiltInDisplaySettingIfNeeded");
        Object area = allocate(TASK_DISPLAY_AREA);
        ReflectionHelpers.setField(area, "mDisplayContent", displayContent);
        ActivityInfo home = new ActivityInfo();
        home.packageName = SecondaryHomeHooks.PKG;
        home.name = SecondaryHomeHooks.CLS;
        XposedHelpers.callMethod(allocate(ActivityStartController.class), "startHomeActivity",
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_SECONDARY_HOME), home, "display added", area);

        ConnectingDisplayViewModel model = new ConnectingDisplayViewModel(app);
        ExternalDisplayConnectionDialogDelegate delegate = new ExternalDisplayConnectionDialogDelegate(
                v -> XposedHelpers.callMethod(model, "applyConnectionChoice", true),
                v -> XposedHelpers.callMethod(model, "applyConnectionChoice", false));
        XposedHelpers.callMethod(delegate, "onCreate", new Dialog(app), null);
        View desktop = (View) XposedHelpers.getObjectField(delegate, "desktopButton");
        if (desktop.getVisibility() == View.VISIBLE && desktop.isEnabled()) desktop.performClick();
        // SystemUI handles the choice before anything else happens.
        ShadowLooper.idleMainLooper();
        return monitor;
    }

    /** Unplugs the monitor: system_server removes its DisplayContent, then the display goes. */
    static void unplug() {
        if (displayContent == null) return;
        XposedHelpers.callMethod(displayContent, "removeImmediately");
        ShadowDisplayManager.removeDisplay(monitor);
        displayContent = null;
        monitor = -1;
    }

    static final int EV_SYN = 0, EV_ABS = 3, SYN_DROPPED = 3, ABS_MT_SLOT = 0x2f, ABS_MT_POSITION_X = 0x35,
            ABS_MT_POSITION_Y = 0x36, ABS_MT_TRACKING_ID = 0x39;

    /** A finger on the panel moves right and down across it, then lifts. */
    static void swipe() {
        Touchscreen.write(EV_ABS, ABS_MT_SLOT, 0, EV_ABS, ABS_MT_TRACKING_ID, 1,
                EV_ABS, ABS_MT_POSITION_X, 200, EV_ABS, ABS_MT_POSITION_Y, 400, EV_SYN, 0, 0);
        for (int i = 1; i <= 4; i++)
            Touchscreen.write(EV_ABS, ABS_MT_POSITION_X, 200 + 100 * i, EV_ABS, ABS_MT_POSITION_Y, 400 + 50 * i, EV_SYN, 0, 0);
        Touchscreen.write(EV_ABS, ABS_MT_TRACKING_ID, -1, EV_SYN, 0, 0);
    }

    /** Three fingers touch the panel, then lift. */
    static void three() {
        for (int slot = 0; slot < 3; slot++)
            Touchscreen.write(EV_ABS, ABS_MT_SLOT, slot, EV_ABS, ABS_MT_TRACKING_ID, 10 + slot,
                    EV_ABS, ABS_MT_POSITION_X, 300 + 200 * slot, EV_ABS, ABS_MT_POSITION_Y, 900);
        Touchscreen.write(EV_SYN, 0, 0);
        for (int slot = 0; slot < 3; slot++)
            Touchscreen.write(EV_ABS, ABS_MT_SLOT, slot, EV_ABS, ABS_MT_TRACKING_ID, -1);
        Touchscreen.write(EV_SYN, 0, 0);
    }

    /** Queues a key typed on the monitor's keyboard in system_server: 0 when the module consumes it. */
    static int key(int action, int code, int meta) throws Throwable {
        return (int) XposedBridge.invokeHooked(intercept, null,
                new Object[]{new KeyEvent(0, 0, action, code, 0, meta), 0});
    }

    private interface Before { void run(XC_MethodHook.MethodHookParam p); }

    private static void hook(Member m, Before before) {
        XposedBridge.hookMethod(m, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) { before.run(p); }
        });
    }

    /** An object system_server made, without the rest of system_server behind it. */
    @SuppressWarnings("unchecked")
    private static <T> T allocate(Class<T> cls) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, cls);
    }

    private Phone() {}
}
