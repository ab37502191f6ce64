/*
 * Builds the mod manager screen in code: a pick button, a texture-size button, a play button, and
 * a list of installed mods read from ModInstaller.kept and TexturePacks.kept. Every long job
 * (install, removal, rebuild) goes through run, which shows a dialog that cannot be cancelled and
 * runs a Job on the worker thread. Status lines from the job are passed to that dialog, and when
 * the job ends the screen refreshes the list and shows the result, or the error as worded by why.
 * busy() reads worker so that removal and the rebuild offer do not start while a job runs. The
 * texture size is stored under SIZE in the shared preferences and copied into the static
 * TexturePacks.max.
 */
package com.alridex.mostwanted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The mod manager: installs car mods and texture packs from a picked archive, lists and removes
 * them, offers the rebuild older installs need, and sets the texture size. Views are built in code.
 */
public class ModsActivity extends Activity {

  /**
   * Preference key for the chosen texture size; onCreate reads it into TexturePacks.max, keeping
   * the current value as the default when nothing is stored.
   */
  static final String SIZE = "texture_size";
  /**
   * Request code that lets onActivityResult tell the document picker's answer from any other
   * result.
   */
  private static final int PICK = 5301;
  /**
   * Lines up by index with TexturePacks.SIZES, so label i names SIZES[i]; chooseSize and showSize
   * loop over this array's length and read SIZES at the same index.
   */
  private static final int[] SIZE_LABELS = {R.string.mods_res_small, R.string.mods_res_recommended,
                                            R.string.mods_res_large, R.string.mods_res_huge};

  /** The running install, removal or rebuild; null or dead when none runs. */
  Thread worker;
  /**
   * The container that refresh empties and fills again after each resume and after each job.
   */
  private LinearLayout list;
  /**
   * The texture-size button, whose text showSize rewrites after each choice.
   */
  private Button size;
  /** Each listed mod's check box, for "remove selected" and "remove all". */
  private final Map<CheckBox, Mod> rows = new LinkedHashMap<>();

  /** One installed mod: a car (car set) or a texture pack (pack set). */
  private static final class Mod {
    /**
     * Rows built by refresh set car or pack but not both; remove treats a mod with a car as a car
     * and any other mod as a pack.
     */
    final String label, car, pack;

    Mod(String label, String car, String pack) {
      this.label = label;
      this.car = car;
      this.pack = pack;
    }
  }

  /** Work done off the main thread; returns the message to show after, or null for none. */
  private interface Job {
    /**
     * status may be called many times from the worker thread, and each call replaces the dialog's
     * message; a thrown exception becomes an error dialog through why.
     */
    String run(Consumer<String> status) throws Exception;
  }

  /**
   * The same preferences file MostWantedActivity.SHARED names, so the stored size is shared with
   * the main screen.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences(MostWantedActivity.SHARED, MODE_PRIVATE);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Loaded before showSize runs at the end of onCreate, so the button shows the stored size from
    // the start.
    TexturePacks.max = prefs().getInt(SIZE, TexturePacks.max);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(32, 32, 32, 32);
    root.addView(button(getString(R.string.mods_from_file), this::pick));
    size = button("", this::chooseSize);
    root.addView(size);
    root.addView(button(getString(R.string.mods_play),
        () -> startActivity(new Intent(this, MostWantedActivity.class))));
    TextView manage = new TextView(this);
    manage.setText(R.string.mods_manage);
    manage.setTextSize(18);
    manage.setPadding(0, 24, 0, 8);
    root.addView(manage);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    root.addView(list);
    // rows is a LinkedHashMap, so the checked mods are collected in the order they are shown.
    root.addView(button(getString(R.string.mods_remove_selected), () -> {
      List<Mod> picked = new ArrayList<>();
      for (Map.Entry<CheckBox, Mod> row : rows.entrySet())
        if (row.getKey().isChecked()) picked.add(row.getValue());
      remove(picked);
    }));
    root.addView(button(getString(R.string.mods_remove_all),
        () -> remove(new ArrayList<>(rows.values()))));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(root);
    setContentView(scroll);
    // Runs only after size has been assigned, since it sets that button's text.
    showSize();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The list is rebuilt on every resume, so it shows storage access and the installed mods as
    // they are now.
    refresh();
    // The rebuild is offered when the screen comes up, not while other work runs.
    if (MostWantedActivity.hasStorageAccess(this) && !busy() && ModInstaller.outdated()) {
      // The rebuild job returns null, so when it ends the dialog closes and the list refreshes
      // with no message shown.
      new AlertDialog.Builder(this)
          .setTitle(R.string.mods_update_title)
          .setMessage(R.string.mods_update_text)
          .setPositiveButton(R.string.mods_update, (d, w) -> run(getString(R.string.mods_converting),
              status -> {
                ModInstaller.refresh(this, status);
                return null;
              }))
          .setNegativeButton(R.string.mods_later, null)
          .show();
    }
  }

  private Button button(String text, Runnable action) {
    Button b = new Button(this);
    b.setText(text);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  private boolean busy() {
    // worker is null before the first job and no longer alive after a job ends, so in both cases
    // nothing counts as busy.
    return worker != null && worker.isAlive();
  }

  private void tell(Integer title, CharSequence text) {
    AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(text)
        .setPositiveButton(android.R.string.ok, null);
    // Success messages have no title; only errors pass R.string.mods_error.
    if (title != null) b.setTitle(title);
    b.show();
  }

  /** Lists the kept cars, then the texture packs, each with a check box and a remove button. */
  private void refresh() {
    // rows is cleared together with the views, so check boxes from the last listing are never read
    // by the remove buttons.
    list.removeAllViews();
    rows.clear();
    TextView note = new TextView(this);
    // Without storage access only the note is shown and rows stays empty, so both remove buttons
    // do nothing.
    if (!MostWantedActivity.hasStorageAccess(this)) {
      note.setText(R.string.mods_need_access);
      list.addView(note);
      return;
    }
    List<Mod> mods = new ArrayList<>();
    // Cars come first, then texture packs; this is both the display order and the order of rows.
    for (CarConverter.Kept k : ModInstaller.kept()) mods.add(new Mod(k.title, k.car, null));
    for (TexturePacks.Kept k : TexturePacks.kept())
      mods.add(new Mod(k.name, null, k.id));
    // With no mods the note is shown and the loop below adds nothing.
    if (mods.isEmpty()) {
      note.setText(R.string.mods_none);
      list.addView(note);
    }
    for (Mod mod : mods) {
      LinearLayout row = new LinearLayout(this);
      CheckBox check = new CheckBox(this);
      check.setText(mod.pack == null ? mod.label
          : getString(R.string.mods_texture_pack) + ": " + mod.label);
      // Zero width with weight 1 lets the check box take the free space and keeps the remove
      // button at the end of the row.
      row.addView(check, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      row.addView(button(getString(R.string.mods_remove), () -> remove(List.of(mod))));
      list.addView(row);
      rows.put(check, mod);
    }
  }

  private void pick() {
    if (!MostWantedActivity.hasStorageAccess(this)) {
      tell(null, getString(R.string.mods_need_access));
      return;
    }
    try {
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK);
    } catch (ActivityNotFoundException e) {
      tell(null, getString(R.string.mods_no_picker));
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Answers to other requests, cancelled picks and results without a URI are all ignored.
    Uri uri = request == PICK && result == RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) return;
    // Only a warning: the install still goes ahead.
    if (ModInstaller.gameRunning(this))
      Toast.makeText(this, R.string.mods_game_closes, Toast.LENGTH_LONG).show();
    String name = nameOf(uri);
    // The title drops the last extension: "Box GT.zip" gives "Box GT", while ".zip" gives dot 0
    // and stays whole.
    int dot = name.lastIndexOf('.');
    String title = dot > 0 ? name.substring(0, dot) : name;
    run(getString(R.string.mods_reading, name), status -> {
      // The picked file is copied first: the archive readers need a real file.
      File file = new File(getCacheDir(), "picked");
      try {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
          // A null stream becomes an IOException, which why turns into the general mods_failed
          // message.
          if (in == null) throw new IOException("cannot open " + uri);
          Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ModInstaller.Installed done = ModInstaller.install(this, file, title, status);
        // Names that installed are joined with commas, and any failed names go on a second line.
        String text = getString(R.string.mods_done, String.join(", ", done.done));
        if (!done.failed.isEmpty())
          text += "\n" + getString(R.string.mods_failed, String.join(", ", done.failed));
        return text;
      } finally {
        file.delete();
      }
    });
  }

  /** The picked file's display name, else the last part of its address. */
  private String nameOf(Uri uri) {
    // Falls back to the URI's last path segment when the query returns no cursor, no row or a null
    // name, or when the provider throws a RuntimeException.
    try (Cursor c = getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
    } catch (RuntimeException ignored) {
    }
    String last = uri.getLastPathSegment();
    // "mod" is the last fallback, used when the URI has no path segment.
    return last != null ? last : "mod";
  }

  /** What went wrong, in the words of the mods_* string that fits. */
  private String why(Throwable e) {
    if (e instanceof CarConverter.Failure) {
      // A converter failure is worded by its reason; any other reason, such as UNSUPPORTED, puts
      // the failure's own message (for example "BOX_SKIN is DXT2") into mods_unsupported.
      switch (((CarConverter.Failure) e).reason) {
        case NO_CAR: return getString(R.string.mods_no_car);
        case NAME_TOO_LONG: return getString(R.string.mods_name_long);
        default: return getString(R.string.mods_unsupported, e.getMessage());
      }
    }
    if (e instanceof ModArchive.Unsupported) return getString(R.string.mods_bad_archive);
    // Exceptions without a message fall back to toString, so the checks below never see null.
    String message = e.getMessage() != null ? e.getMessage() : e.toString();
    // Only an IOException whose message is exactly "no game" gets this text.
    if (e instanceof IOException && message.equals("no game")) return getString(R.string.mods_no_game);
    // Any exception whose message contains "too large" gets the size message, whatever its type.
    if (message.contains("too large")) return getString(R.string.mods_too_big);
    return getString(R.string.mods_failed, message);
  }

  /** Runs the job off the main thread behind a dialog showing its latest status line. */
  private void run(String first, Job job) {
    // The dialog cannot be cancelled, so it stays up until the job's end is posted back.
    AlertDialog wait = new AlertDialog.Builder(this).setMessage(first).setCancelable(false).show();
    // worker is set before start, so busy() reports the job from this point on.
    worker = new Thread(() -> {
      String text;
      Integer title = null;
      try {
        // Each status line is posted to the main thread, because the dialog may only be touched
        // there.
        text = job.run(line -> runOnUiThread(() -> wait.setMessage(line)));
      } catch (Throwable e) {
        text = why(e);
        title = R.string.mods_error;
      }
      // Copied into locals that do not change, because the lambda below can only capture those.
      String message = text;
      Integer heading = title;
      runOnUiThread(() -> {
        // When the activity is gone by the time the job ends, nothing is dismissed, refreshed or
        // shown.
        if (isDestroyed()) return;
        wait.dismiss();
        refresh();
        if (message != null) tell(heading, message);
      });
    }, "mods");
    worker.start();
  }

  /** Asks first, then removes the given mods: packs one by one, cars in one rebuild. */
  private void remove(List<Mod> mods) {
    // An empty list (for example "remove selected" with nothing checked) or a running job ends the
    // call before any dialog.
    if (mods.isEmpty() || busy()) return;
    Mod one = mods.get(0);
    // Two or more mods get a text with the count; a single mod gets the car text when it has a
    // car, and the pack text otherwise.
    String text = mods.size() > 1 ? getString(R.string.mods_remove_many_text, mods.size())
        : one.car != null ? getString(R.string.mods_remove_text, one.label)
        : getString(R.string.mods_remove_pack_text, one.label);
    if (ModInstaller.gameRunning(this)) text += "\n\n" + getString(R.string.mods_game_closes);
    new AlertDialog.Builder(this)
        .setTitle(R.string.mods_confirm)
        .setMessage(text)
        .setPositiveButton(R.string.mods_remove, (d, w) -> run(getString(R.string.mods_converting),
            status -> {
              // Texture packs are removed one by one inside the loop, while the cars are gathered
              // so that ModInstaller.uninstall handles all of them in one call.
              List<String> cars = new ArrayList<>();
              for (Mod mod : mods) {
                if (mod.car != null) cars.add(mod.car);
                else TexturePacks.uninstall(this, mod.pack);
              }
              // The car removal is skipped when only packs were chosen.
              if (!cars.isEmpty()) ModInstaller.uninstall(this, cars, status);
              return null;
            }))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private void chooseSize() {
    String[] labels = new String[SIZE_LABELS.length];
    // Stays -1 when the current maximum is none of SIZES, so no item is preselected.
    int now = -1;
    for (int i = 0; i < labels.length; i++) {
      labels[i] = getString(SIZE_LABELS[i]);
      if (TexturePacks.SIZES[i] == TexturePacks.max) now = i;
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.mods_res_title)
        .setSingleChoiceItems(labels, now, (d, which) -> {
          // which indexes both arrays; the choice is saved, the button is updated, and the dialog
          // is closed.
          TexturePacks.max = TexturePacks.SIZES[which];
          prefs().edit().putInt(SIZE, TexturePacks.max).apply();
          showSize();
          d.dismiss();
        })
        .show();
  }

  private void showSize() {
    // When max is none of the listed sizes, the button shows the raw number.
    String label = String.valueOf(TexturePacks.max);
    for (int i = 0; i < SIZE_LABELS.length; i++)
      if (TexturePacks.SIZES[i] == TexturePacks.max) label = getString(SIZE_LABELS[i]);
    size.setText(getString(R.string.mods_res_title) + ": " + label);
  }
}
