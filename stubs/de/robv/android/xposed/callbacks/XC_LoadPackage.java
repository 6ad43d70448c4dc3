/*
 * Stand-in for the Xposed API (no registry serves it): the package being loaded, as the loader
 * hands it to the module.
 */
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public final class XC_LoadPackage {

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
    }

    private XC_LoadPackage() {}
}
