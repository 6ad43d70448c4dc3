/*
 * Stand-in for the Xposed API (no registry serves it): the entry point a module implements, called
 * by the loader once for each package it loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
