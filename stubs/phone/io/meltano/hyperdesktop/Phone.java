/*
 * Stand-in for the phone around the module, shared by the start and the tests: the parts of
 * system_server, SystemUI and the hardware that Robolectric lacks, only as much as the module
 * calls, with the firmware classes of stubs/com/android. install() puts them in place after the
 * module has loaded; plug(), unplug(), key(), open(), lux() and keyboard() then play the phone's
 * events through the members the module hooks, as the firmware would call them.
 */
package io.meltano.hyperdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.WindowConfiguration;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.server.LocalServices;
import com.android.server.display.DisplayControl;
import com.android.server.display.SecondaryDisplayPolicy;
import com.android.server.input.InputManagerService;
import com.android.server.wm.ActivityStartController;
import com.android.server.wm.ConfigurationContainer;
import com.android.server.wm.DisplayPolicy;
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
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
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
     * system_server's window manager, as ServiceManager's "window" and WindowManagerGlobal give
     * it: its lock, its root (itself here) holding the monitor's DisplayContent, and each
     * display's sizes and densities, initial (the default mode, the density it was plugged with)
     * and forced, which the display then reports.
     */
    static final class WindowService {
        final Object mGlobalLock = new Object();
        final WindowService mRoot = this;

        Object getDisplayContent(int displayId) { return displayId == monitor ? displayContent : null; }

        void getInitialDisplaySize(int displayId, Point size) {
            Display.Mode m = info(displayId).getDefaultMode();
            size.set(m.getPhysicalWidth(), m.getPhysicalHeight());
        }

        void getBaseDisplaySize(int displayId, Point size) {
            DisplayInfo i = info(displayId);
            size.set(i.logicalWidth, i.logicalHeight);
        }

        int getInitialDisplayDensity(int displayId) { return initialDensity; }

        int getBaseDisplayDensity(int displayId) { return info(displayId).logicalDensityDpi; }

        void setForcedDisplaySize(int displayId, int w, int h) {
            change(displayId, i -> {
                i.logicalWidth = i.appWidth = w;
                i.logicalHeight = i.appHeight = h;
            });
        }

        void setForcedDisplayDensityForUser(int displayId, int dpi, int user) {
            change(displayId, i -> i.logicalDensityDpi = dpi);
        }

        void clearForcedDisplayDensityForUser(int displayId, int user) {
            change(displayId, i -> i.logicalDensityDpi = initialDensity);
        }
    }

    /**
     * system_server's task service, as ActivityTaskManager.getService() gives it: it closes a
     * task, moves one to another display or reopens it there, and lists a display's tasks, which
     * are all root tasks here.
     */
    static final class TaskService {
        boolean removeTask(int taskId) {
            windows.remove(taskId);
            return tasks.removeIf(t -> t.taskId == taskId);
        }

        void moveRootTaskToDisplay(int taskId, int displayId) {
            for (ActivityManager.RunningTaskInfo t : tasks) if (t.taskId == taskId) t.displayId = displayId;
            front(taskId);
        }

        int startActivityFromRecents(int taskId, Bundle options) {
            moveRootTaskToDisplay(taskId, Math.max(0, ActivityOptions.fromBundle(options).getLaunchDisplayId()));
            return ActivityManager.START_TASK_TO_FRONT;
        }

        List<ActivityManager.RunningTaskInfo> getAllRootTaskInfosOnDisplay(int displayId) {
            List<ActivityManager.RunningTaskInfo> out = new ArrayList<>();
            for (ActivityManager.RunningTaskInfo t : tasks) if (t.displayId == displayId) out.add(t);
            return out;
        }
    }

    /**
     * A task's one window, as the window manager holds it: an app drawing edge to edge, as apps
     * do on Android 15, so it fits no insets unless something asks it to; laid out fullscreen on
     * its display, below the monitor's status bar when it fits the status bar at the top.
     */
    static final class Window {
        final ActivityManager.RunningTaskInfo task;
        final WindowManager.LayoutParams mAttrs = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);

        Window(ActivityManager.RunningTaskInfo task) {
            this.task = task;
            mAttrs.packageName = task.baseActivity.getPackageName();
            mAttrs.setTitle(task.baseActivity.flattenToString());
            mAttrs.setFitInsetsTypes(0);
        }

        int getDisplayId() { return task.displayId; }

        boolean isVisible() { return true; }

        int getWindowingMode() { return WindowConfiguration.WINDOWING_MODE_FULLSCREEN; }

        Rect getFrame() {
            Rect frame = bounds(task.displayId);
            if ((mAttrs.getFitInsetsTypes() & WindowInsets.Type.statusBars()) != 0
                    && (mAttrs.getFitInsetsSides() & WindowInsets.Side.TOP) != 0) frame.top = STATUS_BAR;
            return frame;
        }
    }

    /** The monitor's insets controller: the status bar SystemUI shows along its top. */
    static final class InsetsController {
        InsetsState getRawInsetsState() {
            InsetsState state = new InsetsState();
            Rect bounds = bounds(monitor);
            state.setDisplayFrame(bounds);
            state.addSource(new InsetsSource(1, WindowInsets.Type.statusBars()).setFrame(0, 0, bounds.width(), STATUS_BAR));
            return state;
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
     * Activity starts, named in robolectric.properties: each activity started becomes a task on
     * its launch display (the phone's without one), or brings its task to the front, as
     * system_server does; Robolectric still records the start.
     */
    @Implements(Instrumentation.class)
    public static class Activities extends ShadowInstrumentation {
        @Implementation
        @Override protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            ComponentName cn = intent.getComponent();
            ResolveInfo ri = cn != null ? null : who.getPackageManager().resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            if (cn != null) {
                int display = options == null ? -1 : ActivityOptions.fromBundle(options).getLaunchDisplayId();
                boolean home = intent.hasCategory(Intent.CATEGORY_HOME) || intent.hasCategory(Intent.CATEGORY_SECONDARY_HOME);
                task(cn, Math.max(Display.DEFAULT_DISPLAY, display),
                        home ? WindowConfiguration.ACTIVITY_TYPE_HOME : WindowConfiguration.ACTIVITY_TYPE_STANDARD);
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /**
     * ActivityManager's view of the tasks, named in robolectric.properties: the running tasks,
     * most recent first, and moving one to the front.
     */
    @Implements(ActivityManager.class)
    public static class Tasks extends ShadowActivityManager {
        @Implementation
        @Override protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            return tasks.stream().limit(maxNum).collect(Collectors.toList());
        }

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            front(taskId);
        }
    }

    /**
     * The sensors' listeners, named in robolectric.properties: a reading reaches each listener on
     * the handler it registered with, as Android delivers it.
     */
    @Implements(SensorManager.class)
    public static class Light extends ShadowSensorManager {
        private static final Map<SensorEventListener, Handler> handlers = new ConcurrentHashMap<>();

        @Implementation
        @Override protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
            if (handler != null) handlers.put(listener, handler);
            return super.registerListener(listener, sensor, rate, handler);
        }
    }

    /**
     * The accessibility services that run, named in robolectric.properties: those the secure
     * setting enables and the phone has, as Android binds them.
     */
    @Implements(AccessibilityManager.class)
    public static class Accessibility extends ShadowAccessibilityManager {
        @Implementation
        @Override protected List<AccessibilityServiceInfo> getEnabledAccessibilityServiceList(int feedbackTypeFlags) {
            Context app = RuntimeEnvironment.getApplication();
            String enabled = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            List<AccessibilityServiceInfo> out = new ArrayList<>();
            for (String service : enabled == null ? new String[0] : enabled.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(service);
                ResolveInfo ri = cn == null ? null : app.getPackageManager().resolveService(new Intent().setComponent(cn), 0);
                if (ri == null) continue;
                AccessibilityServiceInfo info = new AccessibilityServiceInfo();
                ReflectionHelpers.setField(info, "mResolveInfo", ri);
                out.add(info);
            }
            return out;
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
    private static final Class<?> WINDOW_CONTAINER = XposedHelpers.findClass("com.android.server.wm.WindowContainer", null);
    private static final Class<?> TASK_DISPLAY_AREA = XposedHelpers.findClass("com.android.server.wm.TaskDisplayArea", null);
    private static Object displayContent;
    private static Member intercept;
    /** The monitor's density when plugged, in dpi. */
    private static int initialDensity;
    /** Height of the monitor's status bar, in pixels. */
    static final int STATUS_BAR = 48;

    /** The apps on the phone besides the dock, each with a launcher activity. */
    static final String[] APPS = {"com.android.calculator2", "com.android.deskclock", "com.android.gallery3d"};
    /** The phone's tasks, most recent first, and each one's window. */
    static final List<ActivityManager.RunningTaskInfo> tasks = new CopyOnWriteArrayList<>();
    static final Map<Integer, Window> windows = new ConcurrentHashMap<>();
    private static int nextTask = 1;
    private static Member layout;
    private static Sensor light;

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
        // The input service, the window manager and the task service, as system_server's own
        // code reaches them.
        InputService input = new InputService();
        WindowService window = new WindowService();
        hook(ServiceManager.class.getDeclaredMethod("getService", String.class), p -> {
            if ("input".equals(p.args[0])) p.setResult(input);
            if ("window".equals(p.args[0])) p.setResult(window);
        });
        hook(WindowManagerGlobal.class.getDeclaredMethod("getWindowManagerService"), p -> p.setResult(window));
        TaskService taskService = new TaskService();
        hook(ActivityTaskManager.class.getDeclaredMethod("getService"), p -> p.setResult(taskService));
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
            ActivityInfo home = (ActivityInfo) p.args[1];
            task(new ComponentName(home.packageName, home.name), monitor, WindowConfiguration.ACTIVITY_TYPE_HOME);
            XLog.i("[phone] home " + home.name + " avviata sul display " + monitor);
            p.setResult(null);
        });
        hook(DISPLAY_CONTENT.getDeclaredMethod("removeImmediately"), p -> p.setResult(null));
        // The monitor's DisplayContent as the report and the input method service read it: its
        // bounds, its windows from the top, its insets, and the keyboard opening on the display
        // that asks for it (DISPLAY_IME_POLICY_LOCAL) until the module says otherwise.
        hook(ConfigurationContainer.class.getDeclaredMethod("getBounds"), p -> p.setResult(bounds(monitor)));
        hook(WINDOW_CONTAINER.getDeclaredMethod("forAllWindows", Consumer.class, boolean.class), p -> {
            for (ActivityManager.RunningTaskInfo t : taskService.getAllRootTaskInfosOnDisplay(monitor))
                ((Consumer<Object>) p.args[0]).accept(windows.get(t.taskId));
            p.setResult(null);
        });
        InsetsController insets = new InsetsController();
        hook(DISPLAY_CONTENT.getDeclaredMethod("getInsetsStateController"), p -> p.setResult(insets));
        hook(DISPLAY_CONTENT.getDeclaredMethod("getImePolicy"), p -> p.setResult(WindowManager.DISPLAY_IME_POLICY_LOCAL));
        // A window is laid out by the display's policy when it opens; the policy's own rules are
        // not played.
        layout = DisplayPolicy.class.getDeclaredMethod("adjustWindowParamsLw",
                XposedHelpers.findClass("com.android.server.wm.WindowState", null), WindowManager.LayoutParams.class);
        hook(layout, p -> p.setResult(null));
        // The monitor's modes: the mode the module prefers becomes its current one.
        hook(Display.class.getDeclaredMethod("setUserPreferredDisplayMode", Display.Mode.class), p -> {
            int id = ((Display.Mode) p.args[0]).getModeId();
            change(((Display) p.thisObject).getDisplayId(), i -> i.modeId = i.userPreferredModeId = id);
            p.setResult(null);
        });
        hook(Display.class.getDeclaredMethod("clearUserPreferredDisplayMode"), p -> {
            change(((Display) p.thisObject).getDisplayId(), i -> {
                i.modeId = i.defaultModeId;
                i.userPreferredModeId = Display.Mode.INVALID_MODE_ID;
            });
            p.setResult(null);
        });
        // The apps: the dock (Prefs' default launcher) with its accessibility service and its
        // desktop for secondary displays, and a few apps with a launcher activity.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String dock = Prefs.D_LAUNCHER_PKG;
        ComponentName service = new ComponentName(dock, dock + ".DockService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("android.accessibilityservice.AccessibilityService"));
        activity(pm, new ComponentName(dock, dock + ".Desktop"), Intent.CATEGORY_SECONDARY_HOME);
        for (String pkg : APPS) activity(pm, new ComponentName(pkg, pkg + ".MainActivity"), Intent.CATEGORY_LAUNCHER);
        // An enabled input method, and a light sensor.
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo("com.android.inputmethod.latin", "com.android.inputmethod.latin.LatinIME", "Keyboard", null)));
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("light");
        shadowOf(system.getSystemService(SensorManager.class)).addSensor(light);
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
        // It announces 1920x1080 at 60, 50 and 30 Hz and 1280x720 at 60 Hz, and starts at the first.
        change(monitor, i -> {
            i.supportedModes = i.appsSupportedModes = new Display.Mode[]{new Display.Mode(1, 1920, 1080, 60),
                    new Display.Mode(2, 1920, 1080, 50), new Display.Mode(3, 1920, 1080, 30), new Display.Mode(4, 1280, 720, 60)};
            i.modeId = i.defaultModeId = 1;
        });
        initialDensity = info(monitor).logicalDensityDpi;
        Display display = app.getSystemService(DisplayManager.class).getDisplay(monitor);
        displayContent = allocate(DISPLAY_CONTENT);
        ReflectionHelpers.setField(displayContent, "mDisplayId", monitor);
        ReflectionHelpers.setField(displayContent, "mDisplay", display);
        XposedBridge.invokeHooked(DISPLAY_CONTENT.getDeclaredConstructors()[0], displayContent,
                new Object[]{display, null, null});
        XposedHelpers.callMethod(new SecondaryDisplayPolicy(app), "forceEnableMirrorBuiltInDisplaySettingIfNeeded");
        Object area = allocate(TASK_DISPLAY_AREA);
        // getDisplayContent() is WindowContainer's and reads its field, not TaskDisplayArea's own.
        ReflectionHelpers.setField(WINDOW_CONTAINER, area, "mDisplayContent", displayContent);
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

    /**
     * The user opens an app on the monitor from the dock: its launcher activity starts on the
     * monitor's display. False when the phone has no such app.
     */
    static boolean open(String pkg) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return false;
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ActivityOptions.makeBasic().setLaunchDisplayId(monitor).toBundle());
        return true;
    }

    /** The light sensor reads the given lux; every sensor listener hears it. */
    static void lux(float value) {
        SensorEvent e = SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{value})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        Handler main = new Handler(Looper.getMainLooper());
        for (SensorEventListener l : shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).getListeners())
            Light.handlers.getOrDefault(l, main).post(() -> l.onSensorChanged(e));
    }

    /**
     * An app on the monitor asks for the on-screen keyboard: the input method service picks the
     * display it opens on, asking the window manager for the monitor's IME policy. Returns it.
     */
    static int keyboard() {
        Class<?> imms = XposedHelpers.findClass("com.android.server.inputmethod.InputMethodManagerService", null);
        Class<?> validator = XposedHelpers.findClass(imms.getName() + "$ImeDisplayValidator", null);
        Object policy = Proxy.newProxyInstance(validator.getClassLoader(), new Class<?>[]{validator},
                (proxy, m, args) -> XposedHelpers.callMethod(displayContent, "getImePolicy"));
        return (int) XposedHelpers.callStaticMethod(imms, "computeImeDisplayIdForTarget", monitor, policy);
    }

    /**
     * An activity starts as a new task on top of the display, laid out by its policy; one that
     * has a task already brings it to the front.
     */
    static synchronized void task(ComponentName cn, int displayId, int type) {
        for (ActivityManager.RunningTaskInfo t : tasks) {
            if (!cn.equals(t.baseActivity)) continue;
            front(t.taskId);
            return;
        }
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.taskId = nextTask++;
        t.displayId = displayId;
        t.baseActivity = t.topActivity = cn;
        t.numActivities = 1;
        t.topActivityType = type;
        Window w = new Window(t);
        windows.put(t.taskId, w);
        tasks.add(0, t);
        try {
            XposedBridge.invokeHooked(layout, null, new Object[]{w, w.mAttrs});
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void front(int taskId) {
        for (ActivityManager.RunningTaskInfo t : tasks) {
            if (t.taskId != taskId) continue;
            tasks.remove(t);
            tasks.add(0, t);
        }
    }

    private static void activity(ShadowPackageManager pm, ComponentName cn, String category) throws Exception {
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(category);
        pm.addIntentFilterForActivity(cn, f);
    }

    private static DisplayInfo info(int displayId) {
        return DisplayManagerGlobal.getInstance().getDisplayInfo(displayId);
    }

    private static Rect bounds(int displayId) {
        DisplayInfo i = info(displayId);
        return new Rect(0, 0, i.logicalWidth, i.logicalHeight);
    }

    /** Changes a display as system_server would, and tells its listeners. */
    private static void change(int displayId, Consumer<DisplayInfo> c) {
        DisplayInfo i = info(displayId);
        c.accept(i);
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, displayId),
                ReflectionHelpers.ClassParameter.from(DisplayInfo.class, i));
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
