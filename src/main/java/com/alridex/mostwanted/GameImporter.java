package com.alridex.mostwanted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Copies a game image the user picked with the system file picker into the app's own storage — off the main
 * thread, with a progress dialog, onto ".part" first so a half-copied file is never mistaken for a game.
 */
final class GameImporter {

    private static final String TAG = "MostWantedImport";

    /** The request code the file picker is started with. */
    static final int REQUEST = 35345;

    /** What remains free on the phone after the copy, so a full import never fills the storage. */
    private static final long LEAVE_FREE = 64L << 20;

    /** The signature an Xbox disc's file system carries 64 KiB into its partition. */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();

    /** The offsets in the image where the disc's file system may begin. */
    private static final long[] PARTITIONS = { 0L, 405798912L, 265879552L, 34078720L };

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread by Cancel and read by the copy thread, so the write must be
     * visible across threads.
     */
    private volatile boolean cancelled;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system file picker. Returns false when the device has nowhere to open it.
     */
    boolean pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            message(R.string.import_game, activity.getString(R.string.no_file_picker), null);
            return false;
        }
    }

    /**
     * Copies the picked image into {@code imports}, on a background thread with a progress dialog, then
     * says what it found.
     *
     * <p>Done is called with true once the image is in place, and with false on every other path.
     */
    void copy(Uri source, File imports, Consumer<Boolean> done) {
        String name = displayName(source);
        long total = size(source);
        // The name must end in ".iso" in any letter case. A null name also lands here, so nothing
        // below sees null.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".iso")) {
            message(R.string.import_game, activity.getString(R.string.choose_iso), () -> done.accept(false));
            return;
        }

        // getUsableSpace() reports 0 for a folder that does not exist, so without this a known
        // size would always fail the space check. The result is ignored because the check and the
        // copy report any failure themselves.
        imports.mkdirs();
        // Only a known size is checked. A 7e9-byte image needs 7e9 + 67,108,864 bytes free.
        if (total > 0 && imports.getUsableSpace() < total + LEAVE_FREE) {
            message(R.string.not_enough_space, activity.getString(R.string.space_needed,
                    total / 1e9, imports.getUsableSpace() / 1e9), () -> done.accept(false));
            return;
        }

        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in tenths of a percent.
        bar.setMax(1000);
        bar.setIndeterminate(total <= 0);
        TextView stats = new TextView(activity);
        stats.setText(R.string.import_starting);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels. At density 2.0 that is 40 px at the sides and 20 px at the top.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(bar);
        box.addView(stats);

        // Reset so a Cancel from an earlier copy does not stop this one.
        cancelled = false;
        // Not cancelable, so Back or a touch outside cannot dismiss the dialog while the thread
        // still posts to it. Only the Cancel button stops the copy.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.importing, name))
                .setView(box)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancelled = true)
                .show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        File partial = new File(imports, name + ".part");
        File target = new File(imports, name);

        new Thread(() -> {
            String trouble = null;
            try (ParcelFileDescriptor descriptor =
                         activity.getContentResolver().openFileDescriptor(source, "r");
                 FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
                 FileChannel from = in.getChannel()) {

                // The check uses positional reads, which leave the channel's position alone, so
                // the copy below still starts at byte 0.
                Boolean xbox = isXboxImage(from);
                // Only a definite false stops the import. A null check (no seeking) copies anyway.
                if (xbox == Boolean.FALSE) {
                    trouble = activity.getString(R.string.not_xbox_image, name);
                } else {
                    long copied = 0;
                    long shown = 0;
                    ByteBuffer buffer = ByteBuffer.allocateDirect(4 << 20);
                    try (FileOutputStream out = new FileOutputStream(partial);
                         FileChannel to = out.getChannel()) {
                        // Cancel is seen between 4 MiB chunks, never in the middle of one.
                        while (!cancelled && from.read(buffer) > 0) {
                            buffer.flip();
                            // A channel write may take only part of the buffer, so it repeats
                            // until the buffer is empty.
                            while (buffer.hasRemaining()) {
                                copied += to.write(buffer);
                            }
                            buffer.clear();
                            // At most one progress update per 16,777,216 bytes (every fourth
                            // chunk), so the main thread is not flooded.
                            if (copied - shown >= 16 << 20) {
                                shown = copied;
                                long soFar = copied;
                                main.post(() -> show(bar, stats, soFar, total));
                            }
                        }
                        // Flushed to storage before the rename.
                        out.getFD().sync();
                    }
                    // A short copy is only detectable when the size is known. A cancel is not
                    // reported as trouble.
                    if (!cancelled && total > 0 && copied != total) {
                        trouble = activity.getString(R.string.copy_stopped);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "import failed", e);
                trouble = activity.getString(R.string.copy_failed, e.getMessage());
            }
            // The rename is tried only after a clean, uncancelled copy, so a partial file never
            // takes the game's name.
            boolean landed = trouble == null && !cancelled && partial.renameTo(target);
            if (!landed) {
                // Cleanup on every failed path, including cancel. When no .part was written, the
                // delete simply does nothing.
                partial.delete();
                // Only a failed rename reaches here without its own message.
                if (trouble == null && !cancelled) {
                    trouble = activity.getString(R.string.not_in_place);
                }
            }
            String failure = trouble;
            main.post(() -> {
                dialog.dismiss();
                if (landed) {
                    Log.i(TAG, "imported " + target);
                    message(R.string.game_imported, activity.getString(R.string.game_imported_text, name),
                            () -> done.accept(true));
                } else if (failure != null) {
                    message(R.string.import_failed, failure, () -> done.accept(false));
                } else {
                    done.accept(false);
                }
            });
        }, "GameImport").start();
    }

    /** What the progress has to show; total is not positive when the picker would not say how big the file is. */
    private void show(ProgressBar bar, TextView stats, long copied, long total) {
        if (total > 0) {
            // 2.5e9 of 5e9 bytes gives 500, half of the bar's 1000.
            bar.setProgress((int) (1000 * copied / total));
            stats.setText(activity.getString(R.string.import_progress, copied / 1e9, total / 1e9));
        } else {
            stats.setText(String.format("%.2f GB", copied / 1e9));
        }
    }

    /**
     * True for an Xbox disc image, false for anything else, null when the file cannot be sought at all.
     * Only the false stops the import.
     */
    private static Boolean isXboxImage(FileChannel channel) {
        ByteBuffer magic = ByteBuffer.allocate(MAGIC.length);
        try {
            for (long partition : PARTITIONS) {
                // Rewound so each read fills the buffer from the start again.
                magic.clear();
                // The signature is sought 0x10000 (65,536) bytes past each partition start, for
                // example 405,798,912 + 65,536. A short read past the end is no match.
                if (channel.read(magic, partition + 0x10000L) == MAGIC.length
                        && Arrays.equals(magic.array(), MAGIC)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.i(TAG, "image not checked, no seeking: " + e);
            return null;
        }
    }

    /** The picked file's own name, without its folders. */
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                // Only the last part of the name is kept. "a/b/game.iso" becomes "game.iso".
                return new File(c.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        // Used when the provider gives no display name.
        String segment = uri.getLastPathSegment();
        return segment == null ? null : new File(segment).getName();
    }

    /** The picked file's size, or -1 when the picker will not say. */
    private long size(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception ignored) {
        }
        // A reported size of 0 is also treated as unknown by copy().
        return -1;
    }

    /**
     * The follow-up runs on any dismissal, whether OK or otherwise, so each message calls it
     * exactly once.
     */
    private void message(int title, String text, Runnable then) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> { if (then != null) then.run(); })
                .show();
    }
}
