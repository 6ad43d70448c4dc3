/*
 * Stand-in for the phone's firmware (system_server's secondary display policy, which Robolectric's
 * android-all lacks): only the members MirrorPolicyHooks hooks. Each turns
 * mirror_built_in_display on, as the firmware does when a monitor connects.
 */
package com.android.server.display;

import android.content.Context;
import android.provider.Settings;

public class SecondaryDisplayPolicy {

    private final Context context;

    public SecondaryDisplayPolicy(Context context) {
        this.context = context;
    }

    public void forceEnableMirrorBuiltInDisplaySettingIfNeeded() {
        if (Settings.Secure.getInt(context.getContentResolver(), "mirror_built_in_display", 0) != 1)
            enableMirrorBuiltInDisplaySetting();
    }

    public void enableMirrorBuiltInDisplaySetting() {
        Settings.Secure.putInt(context.getContentResolver(), "mirror_built_in_display", 1);
    }
}
