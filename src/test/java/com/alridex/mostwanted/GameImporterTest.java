/*
 * Drives the game-image import end to end: a small content provider serves a file from the cache
 * folder under a chosen display name and reported size, and importFile hands its URI to
 * MostWantedActivity.onActivityResult as the system picker would. The copy runs on a thread named
 * "GameImport", so importFile joins that thread and idles the main looper before reading the title
 * and message of the last dialog. The provider reads the static served and size fields, so each
 * importFile call sets them before it delivers the result. setUp grants storage access, sends the
 * start-up update check to a missing file and dismisses the dialog the activity opens on start.
 */
package com.alridex.mostwanted;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The import of a picked image, through the activity's picker result. */
@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
	/**
	 * Static because Robolectric builds the provider from its class, so the test reaches that
	 * instance only through shared fields.
	 */
	private static File served;
	/** The size the provider reports. */
	private static long size;
	/**
	 * Kept so a test can pause and resume the same activity.
	 */
	private ActivityController<MostWantedActivity> controller;
	private MostWantedActivity activity;
	/**
	 * picked holds the served files in the cache folder; home is the shared-storage folder where
	 * imports land while access is granted.
	 */
	private File picked, home;

	/** A document provider, as the picker's: the served file under its name and size. */
	public static class Picked extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor has exactly the asked columns, and MatrixCursor's row.add by column name
			// skips any column not among them.
			var cursor = new MatrixCursor(columns);
			var row = cursor.newRow();
			// The "Download/" prefix means the importer must keep only the last path part, since
			// the tests expect "Game.iso" both in the message and under home.
			row.add(OpenableColumns.DISPLAY_NAME, "Download/" + served.getName());
			// The reported size need not match the file, which lets a test claim a short file or
			// one far larger than the free space.
			row.add(OpenableColumns.SIZE, size);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every test serves one file at a time, so the URI is ignored and the current served
			// file is opened read-only.
			return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// A file URL to nothing makes the update check fail at once, with no network; tearDown
		// clears it so later test classes are unaffected.
		System.setProperty(UpdateChecker.RELEASES, "file:///nonexistent");
		MostWantedActivityTest.access(true);
		controller = Robolectric.buildActivity(MostWantedActivity.class).setup();
		activity = controller.get();
		// Idling runs the start-up work, which must leave a dialog open, or the dismiss below
		// throws.
		shadowOf(getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		picked = new File(activity.getCacheDir(), "picked");
		picked.mkdirs();
		home = new File(Environment.getExternalStorageDirectory(), "MostWanted");
		Robolectric.setupContentProvider(Picked.class, "picked");
	}

	@After
	public void tearDown() {
		System.clearProperty(UpdateChecker.RELEASES);
	}

	/** Picks the file, said to be that big, and returns the message the import ends with. */
	private CharSequence importFile(String name, byte[] bytes, long reported) throws Exception {
		size = reported;
		served = new File(picked, name);
		Files.write(served.toPath(), bytes);
		// Delivered straight to the activity with GameImporter.REQUEST and RESULT_OK; the document
		// id in the URI is never read by Picked.
		activity.onActivityResult(GameImporter.REQUEST, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picked/document/12")));
		// Waits up to ten seconds for each live thread named "GameImport"; if none is running,
		// nothing is joined.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("GameImport")) thread.join(10000);
		// Runs what the import posted back to the main thread, so its closing dialog exists.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void xboxImageLandsUnderItsNameAndOthersEndWithTheirMessage() throws Exception {
		// 16 << 20 is 16,777,216 bytes of 7s, with the magic text written at offset 0x10000
		// (65,536).
		byte[] image = new byte[16 << 20];
		Arrays.fill(image, (byte) 7);
		byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes();
		System.arraycopy(magic, 0, image, 0x10000, magic.length);
		assertEquals(activity.getString(R.string.game_imported) + ": "
				+ activity.getString(R.string.game_imported_text, "Game.iso"), importFile("Game.iso", image, image.length));
		assertArrayEquals(image, Files.readAllBytes(new File(home, "Game.iso").toPath()));

		// A name without .iso brings back the choose-iso prompt instead of an import.
		assertEquals(activity.getString(R.string.import_game) + ": " + activity.getString(R.string.choose_iso),
				importFile("game.bin", image, image.length));
		// 0x20000 zero bytes have no magic text, so the import fails as not an Xbox image.
		assertEquals(activity.getString(R.string.import_failed) + ": "
				+ activity.getString(R.string.not_xbox_image, "other.iso"), importFile("other.iso", new byte[0x20000], 0x20000));
		// Said to be bigger than it is: a short copy; far bigger than the free space: not even started.
		assertEquals(activity.getString(R.string.import_failed) + ": " + activity.getString(R.string.copy_stopped),
				importFile("short.iso", image, image.length + 1));
		// Reported as 1L << 60 bytes, beyond any free space; only the start of the message is
		// compared.
		assertTrue(importFile("huge.iso", image, 1L << 60).toString().startsWith(activity.getString(R.string.not_enough_space)));
		// Only the good image remains, so the failed and refused imports left no file behind.
		assertEquals(List.of("Game.iso"), List.of(home.list()));
	}

	@Test
	public void withoutAccessAnImportInTurkishIsFoundOnResume() throws Exception {
		// Without access the image goes to the app's own external files folder instead of home.
		MostWantedActivityTest.access(false);
		byte[] image = new byte[300_007];
		byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes();
		System.arraycopy(magic, 0, image, 0x10000, magic.length);
		Locale device = Locale.getDefault();
		// In Turkish, lower-casing "ISO" gives a dotless ı, so an extension check that used the
		// default locale would not see ".iso"; the test expects the import to succeed anyway.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals(activity.getString(R.string.game_imported) + ": "
					+ activity.getString(R.string.game_imported_text, "DISC.ISO"), importFile("DISC.ISO", image, image.length));
		} finally {
			// Restored in finally so a failed assertion does not leave later tests in Turkish.
			Locale.setDefault(device);
		}
		assertArrayEquals(image, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "assets/DISC.ISO").toPath()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// After reset, a null latest dialog can only mean that resume opened none.
		ShadowAlertDialog.reset();
		// Resume checks for the game again, and the image in assets must count as the game, so no
		// dialog appears.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
