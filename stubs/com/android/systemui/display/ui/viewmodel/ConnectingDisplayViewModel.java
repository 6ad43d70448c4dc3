/*
 * Stand-in for the phone's firmware (SystemUI's view model behind the connect dialog, which
 * Robolectric's android-all lacks): only the member LauncherHooks hooks. The user's choice is
 * written to mirror_built_in_display: true mirrors the phone, false gives the monitor a desktop.
 */
package com.android.systemui.display.ui.viewmodel;

import android.content.Context;
import android.provider.Settings;

public class ConnectingDisplayViewModel {

    private final Context context;

    public ConnectingDisplayViewModel(Context context) {
        this.context = context;
    }

    public void applyConnectionChoice(boolean mirror) {
        Settings.Secure.putInt(context.getContentResolver(), "mirror_built_in_display", mirror ? 1 : 0);
    }
}
