/*
 * Shows the Alt+Tab bar as a non-focusable, non-touchable overlay window centred on a chosen
 * display. The state is static, so only one bar exists at a time. show() first calls hide(),
 * builds a grid of icon-and-label tiles sized to the display, then adds it through a WindowManager
 * obtained from a window context for that display. updateSelection() moves the highlight using the
 * tiles array that buildBar() fills. hide() removes the window, and cleanup() resets all four
 * fields, which a later show() relies on.
 */
package io.meltano.hyperdesktop;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Barra dello switcher Alt+Tab, mostrata come overlay sul display indicato. */
final class SwitcherOverlay {

  /**
   * Padding and label width, in dp; they are converted to pixels with px().
   */
  private static final int BAR_PAD = 12;
  private static final int TILE_PAD = 10;
  private static final int LABEL_W = 96;
  /** Larghezza di una casella, in dp, per calcolare le colonne. */
  private static final int TILE_W = 116;

  private static LinearLayout bar; // contenitore
  private static View[] tiles; // in ordine
  private static WindowManager wm;
  /**
   * Set only after addView succeeds, so hide() never tries to remove a view that was never added.
   */
  private static boolean added;

  private SwitcherOverlay() {}

  /**
   * Crea la barra e la aggiunge alla finestra su {@code displayId}. Ritorna true se è visibile.
   */
  static boolean show(int displayId, List<AltTabHooks.Task> tasks, int index) {
    // The old bar is removed even when this call then returns false.
    hide(); // se c'era un vecchio, via
    // With fewer than two tasks no bar is shown and the method returns false.
    if (tasks == null || tasks.size() < 2) return false;
    try {
      Context sysCtx = AltTabHooks.systemContext();
      if (sysCtx == null) return false;
      DisplayManager dm = sysCtx.getSystemService(DisplayManager.class);
      Display display = dm != null ? dm.getDisplay(displayId) : null;
      if (display == null) return false;

      Context dctx = sysCtx.createDisplayContext(display);
      int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      int flags =
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
              | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
      // A window context bound to this display and overlay type makes the WindowManager place the
      // view on that display rather than the default one.
      Context winCtx = dctx.createWindowContext(display, type, null);
      wm = winCtx.getSystemService(WindowManager.class);
      if (wm == null) return false;

      float d = dctx.getResources().getDisplayMetrics().density;
      int width = wm.getCurrentWindowMetrics().getBounds().width();
      // Colonne che stanno nel 90% della larghezza del display, almeno due.
      int columns = Math.max(2, (int) ((width * 0.90f - px(BAR_PAD * 2, d)) / px(TILE_W, d)));
      bar = buildBar(dctx, tasks, index, d, columns);
      // Measuring with UNSPECIFIED gives the bar's natural size, which becomes the window's exact
      // width and height.
      int specUnlimited = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      bar.measure(specUnlimited, specUnlimited);
      WindowManager.LayoutParams lp =
          new WindowManager.LayoutParams(
              bar.getMeasuredWidth(),
              bar.getMeasuredHeight(),
              type,
              flags,
              PixelFormat.TRANSLUCENT);
      lp.gravity = Gravity.CENTER;
      lp.setTitle("HyperDesktop Switcher");
      wm.addView(bar, lp);
      added = true;
      XLog.i("[switcher] barra mostrata sul display " + displayId + " (" + tasks.size() + " app)");
      return true;
    } catch (Throwable t) {
      XLog.e("[switcher] impossibile mostrare la barra, ripiego sullo scambio immediato", t);
      // cleanup() rather than hide(), since added is still false after a failure here and there is
      // no view to remove.
      cleanup();
      return false;
    }
  }

  /** Sposta l'evidenziazione sulla casella {@code index}. */
  static void updateSelection(int index) {
    try {
      if (tiles == null) return;
      // An index outside the array leaves every tile unhighlighted; each selected tile gets a new
      // drawable.
      for (int i = 0; i < tiles.length; i++) {
        tiles[i].setBackground(
            i == index ? selectedBg(tiles[i].getResources().getDisplayMetrics().density) : null);
      }
    } catch (Throwable t) {
      XLog.e("[switcher] updateSelection fallito", t);
    }
  }

  static void hide() {
    try {
      // All three checks must pass, so calling hide() with nothing shown only resets the fields.
      if (added && wm != null && bar != null) wm.removeViewImmediate(bar);
    } catch (Throwable t) {
      XLog.e("[switcher] removeView fallito", t);
    }
    cleanup();
  }

  private static void cleanup() {
    added = false;
    bar = null;
    tiles = null;
    wm = null;
  }

  // Costruzione

  private static LinearLayout buildBar(
      Context ctx, List<AltTabHooks.Task> tasks, int index, float d, int columns) {
    LinearLayout root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    int pad = px(BAR_PAD, d);
    root.setPadding(pad, pad, pad, pad);
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(BAR_BG);
    panel.setCornerRadius(px(18, d));
    root.setBackground(panel);

    // buildBar() replaces the shared tiles field as a side effect; updateSelection() reads it
    // later.
    tiles = new View[tasks.size()];
    LinearLayout row = null;
    for (int i = 0; i < tasks.size(); i++) {
      AltTabHooks.Task t = tasks.get(i);
      // A new row starts every `columns` tiles, e.g. 5 tasks in 2 columns give rows [0,1], [2,3],
      // [4]. Because i = 0 always starts a row, row is never null below.
      if (i % columns == 0) {
        row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row);
      }

      LinearLayout tile = new LinearLayout(ctx);
      tile.setOrientation(LinearLayout.VERTICAL);
      tile.setGravity(Gravity.CENTER_HORIZONTAL);
      int tp = px(TILE_PAD, d);
      tile.setPadding(tp, tp, tp, tp);
      // Sets the initial highlight; later moves go through updateSelection().
      if (i == index) tile.setBackground(selectedBg(d));

      ImageView icon = new ImageView(ctx);
      int iconPx = px(72, d);
      LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPx, iconPx);
      // Tasks without an icon show the platform's default app icon.
      if (t.icon != null) icon.setImageDrawable(t.icon);
      else icon.setImageResource(android.R.drawable.sym_def_app_icon);
      tile.addView(icon, iconLp);

      TextView label = new TextView(ctx);
      label.setText(t.label != null ? t.label : "");
      label.setTextColor(TEXT_COL);
      label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      label.setSingleLine(true);
      label.setEllipsize(TextUtils.TruncateAt.END);
      label.setGravity(Gravity.CENTER);
      // A fixed label width with end ellipsis keeps tiles equal in width; -2 is WRAP_CONTENT for
      // the height.
      LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(px(LABEL_W, d), -2);
      labelLp.topMargin = px(6, d);
      tile.addView(label, labelLp);

      row.addView(tile);
      tiles[i] = tile;
    }
    return root;
  }

  private static Drawable selectedBg(float d) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(SEL_BG);
    g.setCornerRadius(px(12, d));
    return g;
  }

  private static int px(int dp, float d) {
    // Rounds to the nearest pixel, e.g. 12 dp at density 2.625 is 31.5, giving 32.
    return Math.round(dp * d);
  }

  // Palette.
  private static final int BAR_BG = 0xF02A2A2A; // fondo grigio scuro quasi opaco
  private static final int SEL_BG = 0x40FFFFFF; // bianco al ~25%
  private static final int TEXT_COL = 0xFFF2F2F2; // bianco neutro
}
