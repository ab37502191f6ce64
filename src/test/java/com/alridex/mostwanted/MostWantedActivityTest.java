/*
 * Tests MostWantedActivity with its native pad methods replaced by the Natives shadow, which adds
 * each call as text to the static calls list so a test can compare the whole sequence. access()
 * sets the all-files access check through the app op on the primary volume; setUp grants it,
 * clears calls and sends the update check to a missing file, and start() creates the activity and
 * runs its queued main-thread work. Tests cover the storage-access dialog and its buttons, game
 * detection, credits links, the battery, card and full-screen helpers the game calls, and how pad
 * input reaches the natives while captured mouse input reaches SDL.
 */
package com.alridex.mostwanted;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * instrumentedPackages lets Robolectric shadow the app's own class, and shadows installs Natives
 * over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alridex.mostwanted", shadows = MostWantedActivityTest.Natives.class)
public class MostWantedActivityTest {
	/**
	 * Static because the shadowed natives are static; setUp clears it before each test.
	 */
	static final List<String> calls = new ArrayList<>();

	/** The native pad methods, recorded instead of called. */
	@Implements(MostWantedActivity.class)
	public static class Natives extends ShadowActivity {
		@Implementation
		protected static void nativeLooseKey(int keycode, boolean down) {
			// Recorded as "key <code> <down>", for example "key 96 true" for button A pressed.
			calls.add("key " + keycode + " " + down);
		}

		@Implementation
		protected static void nativeLooseAxes(float lx, float ly, float rx, float ry,
				float lt, float rt, float hx, float hy) {
			// Axis order in the text follows the parameters: sticks, triggers, then hat.
			calls.add("axes " + lx + " " + ly + " " + rx + " " + ry + " " + lt + " " + rt + " " + hx + " " + hy);
		}

		@Implementation
		protected static void nativeLooseRelease() {
			calls.add("release");
		}
	}

	/** Storage access as isExternalStorageManager reads it: app op, on the primary volume. */
	static void access(boolean granted) {
		// The primary storage path must be a known external dir for the access check to look at
		// it.
		ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
		Context app = RuntimeEnvironment.getApplication();
		// The mode is set for this app's uid and package: MODE_ALLOWED when granted, MODE_IGNORED
		// when not.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(),
				granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	@Before
	public void setUp() {
		// The silent update check at start fails at once, contacting no host.
		System.setProperty(UpdateChecker.RELEASES, "file:///nonexistent");
		// Granted by default; tests that need no access call access(false) themselves.
		access(true);
		calls.clear();
	}

	@After
	public void tearDown() {
		System.clearProperty(UpdateChecker.RELEASES);
	}

	private static MostWantedActivity start() {
		MostWantedActivity activity = Robolectric.buildActivity(MostWantedActivity.class).setup().get();
		// Runs what the activity posted during start, such as its first dialog.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startCreatesAssetsFolderAndStaysLandscape() {
		ActivityController<MostWantedActivity> start = Robolectric.buildActivity(MostWantedActivity.class).setup();
		MostWantedActivity activity = start.get();
		// Starting creates an assets folder in the app's external files folder.
		assertTrue(new File(activity.getExternalFilesDir(null), "assets").isDirectory());

		// With 1 and 720 as the first two arguments, orientation is left unspecified; with 1280
		// and 720 it is held in sensor landscape.
		activity.setOrientationBis(1, 720, false, "");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		activity.setOrientationBis(1280, 720, false, "");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void withoutAccessTheStorageDialogOpensSettingsOrThePicker() {
		access(false);
		var controller = Robolectric.buildActivity(MostWantedActivity.class).setup();
		MostWantedActivity activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.storage_access), shadowOf(dialog).getTitle());
		// The dialog cannot be dismissed by back or an outside tap.
		assertFalse(shadowOf(dialog).isCancelable());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
		// The settings page is opened for this package alone through a package: URI.
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());

		// Back from the settings still without access, the dialog is there again.
		controller.pause().resume();
		// Resuming without access shows a new dialog, not the old one again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();
		var picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		// The picker is started for a result with request code 35345.
		assertEquals(35345, picker.requestCode);
	}

	@Test
	public void withAccessTheGameIsLookedFor() throws Exception {
		MostWantedActivity activity = start();
		// With no game files on storage, the game_files dialog opens.
		assertEquals(activity.getString(R.string.game_files),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A default.xbe in MostWanted, or an .iso in MostWanted/assets, is the game: no dialog.
		ShadowAlertDialog.reset();
		var home = new File(Environment.getExternalStorageDirectory(), "MostWanted");
		assertTrue(new File(home, "default.xbe").createNewFile());
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(new File(home, "default.xbe").delete());
		assertTrue(new File(home, "assets").mkdirs());
		// The upper-case ".ISO" still counts as the game.
		assertTrue(new File(home, "assets/Game.ISO").createNewFile());
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void creditsAndDonationOpenTheirPages() {
		MostWantedActivity activity = start();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.showCredits();
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.credits), shadowOf(credits).getTitle());
		// The credits view is a LinearLayout; its children from index 1 on are the donate, GitHub
		// and YouTube buttons, in that order.
		var buttons = (LinearLayout) shadowOf(credits).getView();
		int[] urls = {R.string.donate_url, R.string.github_url, R.string.youtube_url};
		for (int i = 0; i < urls.length; i++) {
			((Button) buttons.getChildAt(i + 1)).performClick();
			// Each button starts an activity whose data is the matching URL string.
			assertEquals(activity.getString(urls[i]), shadowOf(activity).getNextStartedActivity().getDataString());
		}
		activity.openDonation();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(activity.getString(R.string.donate_url), page.getDataString());
	}

	@Test
	public void gameCallsBatteryCardsAndFullScreen() {
		MostWantedActivity activity = start();
		// -1 before any battery broadcast; once a sticky one exists, its EXTRA_TEMPERATURE is
		// returned unchanged.
		assertEquals(-1, activity.batteryTemperature());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 352));
		assertEquals(352, activity.batteryTemperature());

		var storage = shadowOf(activity.getSystemService(StorageManager.class));
		var card = new File(activity.getCacheDir(), "card");
		var owner = Process.myUserHandle();
		// Three volumes: the primary one, a mounted removable card and an unmounted removable one.
		storage.addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
				"Phone", owner, Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		storage.addStorageVolume(new StorageVolumeBuilder("card", card, "Card", owner, Environment.MEDIA_MOUNTED)
				.setIsPrimary(false).setIsRemovable(true).build());
		storage.addStorageVolume(new StorageVolumeBuilder("out", new File(card, "out"), "Out", owner,
				Environment.MEDIA_UNMOUNTED).setIsPrimary(false).setIsRemovable(true).build());
		// Only the mounted removable card gives a path, its MostWanted folder.
		assertEquals(List.of(new File(card, "MostWanted").getPath()), List.of(activity.cardFolderPaths()));

		// Gaining focus sets the system bars to come back only briefly on a swipe.
		activity.onWindowFocusChanged(true);
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
				activity.getWindow().getInsetsController().getSystemBarsBehavior());
	}

	/**
	 * One pointer carrying the given axis values, button state and source, with device id 7 like
	 * the pad keys below.
	 */
	private static MotionEvent event(int action, int source, int buttons, float[][] axes) {
		var pointer = new MotionEvent.PointerProperties();
		var coords = new MotionEvent.PointerCoords();
		for (float[] axis : axes) coords.setAxisValue((int) axis[0], axis[1]);
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {pointer},
				new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1, 1, 7, 0, source, 0);
	}

	@Test
	public void padInputGoesToTheNativeMethodsAndThePointerToSdl() {
		MostWantedActivity activity = start();
		SDLActivity.mBrokenLibraries = false;
		int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
		// The second A press has repeat count 1; calls holds one "key 96 true", so the repeat is
		// taken but not passed on.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, pad)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 0, 7, 0, 0, pad)));
		// Key releases pass too: DPAD_LEFT up becomes "key 21 false".
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 7, 0, 0, pad)));
		// Not a pad key, and a key from a keyboard: SDL's way.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 7, 0, 0, pad));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 3, 0, 0,
				InputDevice.SOURCE_KEYBOARD));
		// Each trigger is set by two axes; the expected call carries 0.7 and 0.9, the larger value
		// of each pair here.
		assertTrue(activity.dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
				new float[][] {{MotionEvent.AXIS_X, 0.5f}, {MotionEvent.AXIS_Y, -0.5f}, {MotionEvent.AXIS_Z, 0.25f},
						{MotionEvent.AXIS_RZ, -0.25f}, {MotionEvent.AXIS_LTRIGGER, 0.2f}, {MotionEvent.AXIS_BRAKE, 0.7f},
						{MotionEvent.AXIS_RTRIGGER, 0.9f}, {MotionEvent.AXIS_GAS, 0.1f},
						{MotionEvent.AXIS_HAT_X, 1}, {MotionEvent.AXIS_HAT_Y, -1}})));
		// Losing focus calls the release native, the last entry expected.
		activity.onWindowFocusChanged(false);
		assertEquals(List.of("key 96 true", "key 21 false", "axes 0.5 -0.5 0.25 -0.25 0.7 0.9 1.0 -1.0", "release"),
				calls);

		// The game surface is the first child of the first child of the content view.
		View surface = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The capture the system would grant after requestPointerCapture.
		ReflectionHelpers.callInstanceMethod(surface.getRootView().getParent(), "handlePointerCaptureChanged",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		assertTrue(surface.hasPointerCapture());
		int mouse = InputDevice.SOURCE_MOUSE_RELATIVE;
		ShadowLog.clear();
		surface.dispatchCapturedPointerEvent(event(MotionEvent.ACTION_BUTTON_PRESS, mouse, MotionEvent.BUTTON_SECONDARY, new float[0][]));
		MotionEvent move = event(MotionEvent.ACTION_MOVE, mouse, 0, new float[][] {{MotionEvent.AXIS_X, 1}, {MotionEvent.AXIS_Y, 2}});
		// addBatch makes the sample at 1,2 a historical one and 3,4 the current one; both are
		// logged, historical first.
		move.addBatch(0, 3, 4, 1, 1, 0);
		surface.dispatchCapturedPointerEvent(move);
		surface.dispatchCapturedPointerEvent(event(MotionEvent.ACTION_SCROLL, mouse, 0,
				new float[][] {{MotionEvent.AXIS_HSCROLL, -1}, {MotionEvent.AXIS_VSCROLL, 2}}));
		var logged = new ArrayList<String>();
		for (var log : ShadowLog.getLogsForTag("SDL")) logged.add(log.msg);
		// Captured events reach SDL as relative mouse events, except the scroll, whose log line
		// has no "relative".
		assertEquals(List.of("mouse button 2 action 0 at 0.0,0.0 relative", "mouse button 0 action 2 at 1.0,2.0 relative",
				"mouse button 0 action 2 at 3.0,4.0 relative", "mouse button 0 action 8 at -1.0,2.0"), logged);
	}
}
