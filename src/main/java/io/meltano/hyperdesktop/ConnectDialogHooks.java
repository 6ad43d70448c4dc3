/*
 * Hooks each onCreate declared on SystemUI's external-display connection dialog delegate. After
 * the original runs, it finds the Desktop button of the dialog just built, forces the button and
 * all its ancestors visible and enabled, and routes its clicks to the delegate's own start-desktop
 * listener, wrapped with logging. The button is found by resource id first and by a delegate field
 * second. The listener is read from whichever of two delegate fields holds one. Diag.mark reports
 * whether any onCreate was hooked.
 */
package io.meltano.hyperdesktop;

import android.app.Dialog;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Popup di SystemUI per il collegamento di uno schermo esterno
 * (ExternalDisplayConnectionDialogDelegate): dopo onCreate rende visibile e
 * cliccabile il pulsante «Computer» e lo collega al listener Desktop del delegate.
 */
public final class ConnectDialogHooks {

    private static final String DELEGATE =
            "com.android.systemui.display.ui.view.ExternalDisplayConnectionDialogDelegate";

    public static void hook(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> delegate = XposedHelpers.findClassIfExists(DELEGATE, lpparam.classLoader);
        // If the delegate class is absent, the feature is marked as unavailable and nothing is
        // hooked.
        if (delegate == null) { XLog.i("[dialog] delegate NON trovato"); Diag.mark("dialog", false); return; }
        int done = 0;
        for (Method m : delegate.getDeclaredMethods()) {
            if (!m.getName().equals("onCreate")) continue;
            try {
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!ModuleState.enabled()) return;
                        try {
                            // Overloads whose first argument is not a Dialog are hooked but do
                            // nothing.
                            if (param.args.length > 0 && param.args[0] instanceof Dialog)
                                reveal((Dialog) param.args[0], param.thisObject);
                        } catch (Throwable t) {
                            XLog.e("[dialog] reveal fallito", t);
                        }
                    }
                });
                done++;
            } catch (Throwable t) {
                XLog.e("[dialog] hook onCreate fallito", t);
            }
        }
        Diag.mark("dialog", done > 0);
    }

    private static void reveal(Dialog dialog, final Object delegate) {
        // Prima l'id di risorsa nella popup, poi il field `desktopButton` del delegate.
        int id = dialog.getContext().getResources().getIdentifier(
                "start_desktop_mode", "id", "com.android.systemui");
        // getIdentifier returns 0 when the name is not found, and the findViewById lookup is then
        // skipped.
        View desktopBtn = (id != 0) ? dialog.findViewById(id) : null;
        if (desktopBtn == null) {
            try {
                desktopBtn = (View) XposedHelpers.getObjectField(delegate, "desktopButton");
            } catch (Throwable ignored) {}
        }
        if (desktopBtn == null) {
            XLog.i("[dialog] pulsante Desktop NON trovato (id=" + id + ")");
            return;
        }

        // Mostra, abilita, rendi cliccabile e rendi visibili anche tutti i genitori.
        desktopBtn.setVisibility(View.VISIBLE);
        desktopBtn.setEnabled(true);
        desktopBtn.setClickable(true);
        desktopBtn.setFocusable(true);
        View v = desktopBtn;
        // Climbs to the root, turning every hidden ancestor visible; a hidden or gone container
        // would otherwise keep the button off screen.
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            if (v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
        }

        View.OnClickListener orig = findDesktopListener(delegate);
        // If no listener is found, the button stays visible but keeps whatever click behaviour it
        // already had.
        if (orig == null) {
            // Elenca i field del delegate nel log per individuare quello giusto.
            StringBuilder sb = new StringBuilder();
            for (Field f : delegate.getClass().getDeclaredFields())
                sb.append(' ').append(f.getName());
            XLog.i("[dialog] listener Desktop NON trovato; campi del delegate:" + sb);
            return;
        }
        // Replaces any existing listener. Exceptions from the delegate's listener are logged
        // rather than rethrown into the click dispatch.
        desktopBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                XLog.i("[dialog] tap su Computer");
                try { orig.onClick(view); }
                catch (Throwable t) { XLog.e("[dialog] listener Desktop ha lanciato", t); }
            }
        });
        XLog.i("[dialog] pulsante Computer visibile e collegato");
    }

    private static View.OnClickListener findDesktopListener(Object delegate) {
        // Prova `onStartDesktopClickListener` poi `onStartDesktop`; altrimenti null.
        for (String name : new String[]{
                "onStartDesktopClickListener",
                "onStartDesktop"
        }) {
            try {
                Object v = XposedHelpers.getObjectField(delegate, name);
                // A field that exists but holds something other than a click listener is skipped,
                // and the next name is tried.
                if (v instanceof View.OnClickListener) return (View.OnClickListener) v;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private ConnectDialogHooks() {}
}
