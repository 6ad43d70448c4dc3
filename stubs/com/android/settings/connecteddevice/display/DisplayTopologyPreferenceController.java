/*
 * Stand-in for the phone's firmware (the Settings app's display topology entry, which
 * Robolectric's android-all lacks): only the member SettingsHooks hooks. The entry is available.
 */
package com.android.settings.connecteddevice.display;

public class DisplayTopologyPreferenceController {

    /** AVAILABLE */
    public int getAvailabilityStatus() {
        return 0;
    }
}
