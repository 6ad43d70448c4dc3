/*
 * Stand-in for the phone's firmware (SystemUI's dialog shown when a monitor connects, which
 * Robolectric's android-all lacks): only the members ConnectDialogHooks uses. onCreate builds the
 * dialog with its Mirror button and its Desktop button hidden, as on a phone without desktop mode.
 */
package com.android.systemui.display.ui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ExternalDisplayConnectionDialogDelegate {

    private final View.OnClickListener onStartMirrorClickListener;
    private final View.OnClickListener onStartDesktopClickListener;
    private Button desktopButton;

    public ExternalDisplayConnectionDialogDelegate(View.OnClickListener onStartMirrorClickListener,
                                                   View.OnClickListener onStartDesktopClickListener) {
        this.onStartMirrorClickListener = onStartMirrorClickListener;
        this.onStartDesktopClickListener = onStartDesktopClickListener;
    }

    public void onCreate(Dialog dialog, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(dialog.getContext());
        Button mirror = new Button(dialog.getContext());
        mirror.setText("Mirror");
        mirror.setOnClickListener(onStartMirrorClickListener);
        desktopButton = new Button(dialog.getContext());
        desktopButton.setText("Desktop");
        desktopButton.setVisibility(View.GONE);
        desktopButton.setEnabled(false);
        root.addView(mirror);
        root.addView(desktopButton);
        dialog.setContentView(root);
    }
}
