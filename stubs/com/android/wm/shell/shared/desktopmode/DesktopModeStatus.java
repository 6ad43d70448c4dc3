/*
 * Stand-in for the phone's firmware (the window manager shell's desktop mode gate, loaded in
 * system_server and SystemUI, which Robolectric's android-all lacks): only the checks
 * DesktopModeHooks hooks, answering as a phone without desktop mode.
 */
package com.android.wm.shell.shared.desktopmode;

public final class DesktopModeStatus {

    public static boolean isDesktopModeSupported() {
        return false;
    }

    public static boolean canEnterDesktopMode() {
        return false;
    }

    public static boolean isDesktopModeSupportedOnDisplay(int displayId) {
        return false;
    }

    private DesktopModeStatus() {}
}
