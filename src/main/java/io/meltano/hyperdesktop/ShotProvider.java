/*
 * Accepts image bytes from another process and stores them as a PNG through MediaStore. openFile()
 * sanitizes the name from the URI, creates a pipe and returns its write end. A background thread
 * runs save() on the read end. save() inserts a pending image row, copies the bytes until end of
 * stream, then clears the pending flag; on any failure it deletes the row. The query, insert,
 * delete and update operations do nothing and return null or 0.
 */
package io.meltano.hyperdesktop;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provider di sola scrittura: riceve i byte di uno screenshot attraverso una pipe e li salva come
 * PNG in Pictures/Screenshots tramite MediaStore.
 */
public class ShotProvider extends ContentProvider {

  private static final String TAG = "HyperDesktop";

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode containing "w" is accepted ("w", "rw", "wt"); "r" or null is refused.
    if (mode == null || !mode.contains("w")) {
      throw new FileNotFoundException("solo scrittura");
    }
    // Sanitized before the thread starts, so save() only ever sees the cleaned name.
    final String name = sanitize(uri.getLastPathSegment());
    final ParcelFileDescriptor src;
    final ParcelFileDescriptor dst;
    try {
      ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
      // createPipe returns the read end at index 0 and the write end at index 1.
      src = pipe[0];
      dst = pipe[1];
    } catch (IOException e) {
      throw new FileNotFoundException("pipe: " + e);
    }

    // Reading on the calling thread would block forever, because the caller can only start writing
    // after dst is returned.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                save(name, src);
              }
            },
            "HyperDesktop-shot")
        .start();
    // When the caller closes dst, the reader in save() sees end of stream and finishes.
    return dst;
  }

  /** Drena la pipe e scrive il PNG in Pictures/Screenshots via MediaStore. */
  private void save(String fileName, ParcelFileDescriptor src) {
    ContentResolver resolver = getContext().getContentResolver();
    Uri target = null;
    // try-with-resources closes the read end of the pipe whether the copy succeeds or fails.
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(src)) {

      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      values.put(
          MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
      // IS_PENDING 1 keeps the incomplete entry hidden from other apps until the copy is done.
      values.put(MediaStore.Images.Media.IS_PENDING, 1);

      target =
          resolver.insert(
              MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
      if (target == null) throw new IOException("MediaStore insert ha restituito null");

      try (OutputStream out = resolver.openOutputStream(target)) {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }

      // Cleared so the update changes only IS_PENDING and does not rewrite the name or path.
      values.clear();
      values.put(MediaStore.Images.Media.IS_PENDING, 0);
      resolver.update(target, values, null, null);
      Log.i(TAG, "[shot] salvato Pictures/Screenshots/" + fileName);
    } catch (Throwable t) {
      Log.e(TAG, "[shot] salvataggio fallito", t);
      // Deleting the row means a failed copy does not leave a partial, pending entry behind.
      if (target != null) {
        try {
          resolver.delete(target, null, null);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /** Solo caratteri sicuri: niente slash né sorprese dall'URI. */
  private static String sanitize(String name) {
    // Null or empty names get a default. Disallowed characters become underscores, e.g. "my
    // shot:1" becomes "my_shot_1.png". The suffix check is case-sensitive, so "b.PNG" becomes
    // "b.PNG.png".
    if (name == null || name.isEmpty()) name = "Screenshot_monitor.png";
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (!name.endsWith(".png")) name += ".png";
    return name;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // The same type is reported for every URI.
    return "image/png";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
