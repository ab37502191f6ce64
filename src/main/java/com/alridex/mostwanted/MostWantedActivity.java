/*
 * Activity that runs the SDL-based game and adds the Android side around it: storage access, game
 * files, updates, credits and pad input that SDL leaves alone. Gamepad keys and joystick axes from
 * devices SDL does not treat as joysticks go to the native nativeLoose methods, and
 * captured-pointer events go to SDL as mouse input. On each resume it checks storage access, looks
 * for the game in several folders and offers an import if none is found. It also saves crash logs
 * and shows any pending update. All dialogs share the one dialog field, so a new one is opened
 * only when none is showing, and the importing and resumed flags decide when the update dialog may
 * appear.
 */
package com.alridex.mostwanted;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

public class MostWantedActivity extends SDLActivity {
	static final String SHARED = "MostWanted";
	private static final int STORAGE_REQUEST = 17004;
	/**
	 * Android 11 (API 30) uses all-files access, checked with isExternalStorageManager, instead of
	 * the read and write storage permissions, so every storage branch below splits on this flag.
	 */
	private static final boolean ALL_FILES_ACCESS = Build.VERSION.SDK_INT >= 30;

	private final GameImporter importer = new GameImporter(this);
	/**
	 * The one dialog currently owned by the activity; flows check isShowing on it so they do not
	 * stack a second dialog over the first.
	 */
	private AlertDialog dialog;
	/**
	 * A release found by a check but not yet shown; tellOfUpdate clears it once its dialog opens.
	 */
	private UpdateChecker.Release update;
	/**
	 * Set while a manual check is running, so repeated calls start no second check.
	 */
	private boolean checking;
	private boolean importing;
	private boolean storageAsked;
	/**
	 * True between onResume and onPause; tellOfUpdate shows nothing while this is false, and
	 * onResume calls it again.
	 */
	private boolean resumed;

	// Stays in landscape whatever size the game asks for.
	@Override
	public void setOrientationBis(int w, int h, boolean resizable, String name) {
		// A size of 1 or less in either dimension leaves the current orientation unchanged.
		if (w > 1 && h > 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Override
	protected String[] getLibraries() {
		// SDLActivity loads these in array order, so SDL3 comes before main.
		return new String[] {"SDL3", "main"};
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Captured pointer input is handed to the game as mouse events.
		for (View view : new View[] {mSurface, mLayout})
			if (view != null)
				view.setOnCapturedPointerListener(MostWantedActivity::onCapturedPointer);

		// Make sure the private assets folder exists.
		var dir = getExternalFilesDir(null);
		// The private assets folder is the first place askForGame searches and the import target
		// when there is no storage access.
		if (dir != null) new File(dir, "assets").mkdirs();

		// Silent check: a null result does nothing, and a found release is kept in update until
		// tellOfUpdate can show it.
		UpdateChecker.check(this, false, (u, offline) -> {
			if (u != null) {
				update = u;
				tellOfUpdate();
			}
		});
	}

	// True for input from one of the given sources on a device that SDL
	// does not handle as a joystick itself.
	private static boolean loose(InputEvent e, int gamepads) {
		// When SDL reports that its libraries failed to load, the native methods cannot be called,
		// so this returns false and the event takes the normal path.
		return !mBrokenLibraries && (e.getSource() & gamepads & ~InputDevice.SOURCE_CLASS_MASK) != 0
				&& !SDLControllerManager.isDeviceSDLJoystick(e.getDeviceId());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Keys that are neither gamepad buttons nor the four D-pad directions always take SDL's
		// normal path.
		if (!KeyEvent.isGamepadButton(e.getKeyCode())
				&& (e.getKeyCode() < KeyEvent.KEYCODE_DPAD_UP
				|| e.getKeyCode() > KeyEvent.KEYCODE_DPAD_RIGHT))
			return super.dispatchKeyEvent(e);
		if (!loose(e, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK))
			return super.dispatchKeyEvent(e);
		// Auto-repeated downs are dropped, so the native side only sees presses and releases, yet
		// repeats are still consumed below.
		if (e.getRepeatCount() == 0)
			nativeLooseKey(e.getKeyCode(), e.getAction() == KeyEvent.ACTION_DOWN);
		// Returning true keeps SDL from handling the same key a second time.
		return true;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent e) {
		// Only ACTION_MOVE carries axis changes; other joystick actions and devices SDL owns take
		// the normal path.
		if (!loose(e, InputDevice.SOURCE_JOYSTICK)
				|| e.getActionMasked() != MotionEvent.ACTION_MOVE)
			return super.dispatchGenericMotionEvent(e);
		// Some pads report their triggers as brake and gas instead:
		// whichever is higher counts
		nativeLooseAxes(e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y),
				e.getAxisValue(MotionEvent.AXIS_Z), e.getAxisValue(MotionEvent.AXIS_RZ),
				Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
						e.getAxisValue(MotionEvent.AXIS_BRAKE)),
				Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
						e.getAxisValue(MotionEvent.AXIS_GAS)),
				e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y));
		return true;
	}

	// Buttons, relative motion and scrolling of a captured pointer go to
	// SDL as mouse events.
	private static boolean onCapturedPointer(View view, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_BUTTON_PRESS:
			// The button state comes from getButtonState, so one event can report several held
			// buttons.
			onNativeMouse(e.getButtonState(), MotionEvent.ACTION_DOWN, 0, 0, true);
			break;
		case MotionEvent.ACTION_BUTTON_RELEASE:
			onNativeMouse(e.getButtonState(), MotionEvent.ACTION_UP, 0, 0, true);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_HOVER_MOVE:
			// Batched samples are sent too, not only the latest one
			for (int i = 0; i < e.getHistorySize(); i++)
				onNativeMouse(0, MotionEvent.ACTION_MOVE, e.getHistoricalX(i), e.getHistoricalY(i), true);
			onNativeMouse(0, MotionEvent.ACTION_MOVE, e.getX(), e.getY(), true);
			break;
		case MotionEvent.ACTION_SCROLL:
			// Scroll sends the horizontal and vertical amounts in place of coordinates, with the
			// last argument false, unlike the relative moves above.
			onNativeMouse(0, MotionEvent.ACTION_SCROLL, e.getAxisValue(MotionEvent.AXIS_HSCROLL),
					e.getAxisValue(MotionEvent.AXIS_VSCROLL), false);
			break;
		default:
			return true;
		}
		return true;
	}

	// Manual check: reports its result even when there is no update.
	public void checkForUpdates() {
		runOnUiThread(() -> {
			// Runs on the UI thread, so this flag needs no locking; the callback below clears it
			// when the check ends.
			if (checking) return;
			checking = true;
			Toast.makeText(this, R.string.checking_updates, Toast.LENGTH_SHORT).show();
			UpdateChecker.check(this, true, (u, offline) -> {
				checking = false;
				if (u != null) {
					update = u;
					tellOfUpdate();
				} else if (!isFinishing() && (dialog == null || !dialog.isShowing())) {
					// offline tells a failed request apart from a successful check that found
					// nothing newer.
					var text = offline ? getString(R.string.update_unreachable)
							: getString(R.string.latest_version, UpdateChecker.installedVersion(this));
					dialog = new AlertDialog.Builder(this)
							.setTitle(offline ? R.string.update_check_failed : R.string.no_update)
							.setMessage(text)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			});
		});
	}

	public void showCredits() {
		runOnUiThread(() -> {
			// Both guards return without a dialog: a finishing activity cannot show one, and an
			// open dialog is not replaced.
			if (isFinishing()) return;
			
			if (dialog != null && dialog.isShowing()) return;
			
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(16, 16, 16, 16);

			TextView titleText = new TextView(this);
			titleText.setText(getString(R.string.port_credit));
			titleText.setTextSize(18);
			titleText.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleParams.setMargins(0, 0, 0, 24);
			layout.addView(titleText, titleParams);

			// Donation button
			Button btnDonate = new Button(this);
			btnDonate.setText(R.string.donate);
			LinearLayout.LayoutParams donateParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			donateParams.setMargins(0, 0, 0, 8);
			btnDonate.setOnClickListener(v -> open(getString(R.string.donate_url)));
			layout.addView(btnDonate, donateParams);

			// GitHub button
			Button btnGithub = new Button(this);
			btnGithub.setText(R.string.github);
			LinearLayout.LayoutParams githubParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			githubParams.setMargins(0, 0, 0, 8);
			btnGithub.setOnClickListener(v -> open(getString(R.string.github_url)));
			layout.addView(btnGithub, githubParams);

			// YouTube button
			Button btnYoutube = new Button(this);
			btnYoutube.setText(R.string.youtube);			
			LinearLayout.LayoutParams youtubeParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnYoutube.setOnClickListener(v -> open(getString(R.string.youtube_url)));
			layout.addView(btnYoutube, youtubeParams);

			// Only the positive button closes the dialog; the link buttons open their pages
			// through open() and leave it up.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.credits)
					.setView(layout)
					.setPositiveButton(R.string.close, null)
					.show();
		});
	}

	// Opens the donation page.
	public void openDonation() {
		// Posted to the UI thread because startActivity is called from there.
		runOnUiThread(() -> {
			if (isFinishing()) return;
			open(getString(R.string.donate_url));
		});
	}

	// Battery temperature in tenths of a degree Celsius, or -1 if unknown.
	public int batteryTemperature() {
		// A null receiver with this sticky broadcast returns the last battery intent without
		// registering anything.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// For example, 352 means 35.2 °C, and -1 comes back when the intent or its extra is
		// missing.
		return battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) : -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// The game search runs on every resume, so granting access in settings and coming back
		// starts the search again.
		askForGame();
		saveCrashLogs();
		tellOfUpdate();
	}

	// Crash logs go to MostWanted/logs in shared storage, which needs
	// storage access.
	private void saveCrashLogs() {
		// Without storage access the shared folder cannot be written, so nothing is saved.
		if (!hasStorageAccess()) return;
		var data = getExternalFilesDir(null);
		// The second folder falls back to internal storage when external app storage is
		// unavailable and getExternalFilesDir returns null.
		CrashLogs.save(this, new File(new File(Environment.getExternalStorageDirectory(),
				"MostWanted"), "logs"), new File(data != null ? data : getFilesDir(), "logs"));
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so no update dialog opens while the activity is pausing.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Losing focus lets go of everything held on a pad read here
		if (focus) hideSystemBars(); else if (!mBrokenLibraries) nativeLooseRelease();
	}

	// Immersive full screen.
	@SuppressWarnings("deprecation")
	private void hideSystemBars() {
		// Below API 30 the deprecated visibility flags are the only route; IMMERSIVE_STICKY lets a
		// swipe show the bars for a short time.
		if (Build.VERSION.SDK_INT < 30) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else {
			var controller = getWindow().getInsetsController();
			// A window without an insets controller simply keeps its bars.
			if (controller == null) return;
			controller.hide(WindowInsets.Type.systemBars());
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}

	private boolean hasStorageAccess() {
		return hasStorageAccess(this);
	}

	static boolean hasStorageAccess(Context context) {
		// Below API 30 both permissions must be granted; either one alone counts as no access.
		return ALL_FILES_ACCESS
				? Environment.isExternalStorageManager()
				: context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void askForGame() {
		// An import in progress or an open dialog (including the storage dialog, which cannot be
		// cancelled) stops any new prompt.
		if (importing || (dialog != null && dialog.isShowing())) return;
		var data = getExternalFilesDir(null);
		
		// Game already in the private assets folder
		if (data != null && hasGame(new File(data, "assets"))) return;

		// Without access no shared folder can be searched, so the storage dialog, which also
		// offers an import, is shown.
		if (!hasStorageAccess()) {
			askAllFilesAccess();
			return;
		}

		// The folder is created so the user can find it and copy files into it.
		var home = new File(Environment.getExternalStorageDirectory(), "MostWanted");
		home.mkdirs();
		// The search stops at the first match: private assets, then MostWanted and its assets
		// subfolder, then each card.
		if (hasGame(home) || hasGame(new File(home, "assets"))) return;

		// Or on a removable card
		for (var card : cardFolders())
			if (hasGame(card) || hasGame(new File(card, "assets"))) return;

		// Only reached when no folder holds the game.
		tellWhereTheGameGoes();
	}

	// MostWanted folders on removable storage volumes
	private List<File> cardFolders() {
		return cardFolders(this);
	}

	static List<File> cardFolders(Context context) {
		var folders = new ArrayList<File>();
		// Below API 30, entries after index 0 of getExternalFilesDirs are on secondary volumes,
		// and entries may be null.
		if (!ALL_FILES_ACCESS) {
			var apps = context.getExternalFilesDirs(null);
			for (int i = 1; i < apps.length; i++) {
				var dir = apps[i];
				// Four steps up lead from an app folder such as
				// /storage/CARD/Android/data/pkg/files to the volume root /storage/CARD; a null
				// parent on the way drops the entry.
				for (int up = 0; dir != null && up < 4; up++) dir = dir.getParentFile();
				if (dir != null) folders.add(new File(dir, "MostWanted"));
			}
		} else {
			var storage = context.getSystemService(StorageManager.class);
			if (storage == null) return folders;
			for (var volume : storage.getStorageVolumes()) {
				var dir = volume.getDirectory();
				// Skips the primary volume, volumes without a directory and any that are not
				// mounted.
				if (!volume.isPrimary() && dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState()))
					folders.add(new File(dir, "MostWanted"));
			}
		}
		return folders;
	}

	// Paths of the card folders, for the game.
	public String[] cardFolderPaths() {
		// An empty array when no card is present.
		var folders = cardFolders();
		var paths = new String[folders.size()];
		for (int i = 0; i < paths.length; i++) paths[i] = folders.get(i).getPath();
		return paths;
	}

	// Shows a pending update once no import or other dialog is in the way.
	private void tellOfUpdate() {
		// Any blocked case keeps update as it is, so a later call from onResume, a dismiss
		// listener or the end of an import shows it.
		if (update == null || importing || !resumed || isFinishing()
				|| (dialog != null && dialog.isShowing())) return;
		// Cleared first, so the same release is shown only once even if this is called again.
		var u = update;
		update = null;

		String current = "";
		// Any failure to read the installed version leaves current empty, and the installed part
		// of the message is skipped.
		try {
			current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception ignored) {}

		var about = new StringBuilder(getString(R.string.update_is_available, u.name));
		if (!current.isEmpty())
			about.append(' ').append(getString(R.string.update_installed, current));
		about.append('.');
		// The what's new block appears only when the release lists changes.
		if (!u.changes.isEmpty())
			about.append("\n\n").append(getString(R.string.update_whats_new))
					.append('\n').append(u.changes);
		about.append("\n\n").append(getString(R.string.update_install_over));

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.update_available)
				.setMessage(about)
				// The apk when there is one, else the release page
				.setPositiveButton(R.string.download, (x, y) ->
						open(u.apk != null ? u.apk : u.page))
				.setNeutralButton(R.string.skip_version, (x, y) -> UpdateChecker.skip(this, u.tag))
				.setNegativeButton(R.string.later, null)
				.show();
	}

	private void open(String url) {
		try {
			// Without an app that can open the link, the tap does nothing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}

	// A game folder holds default.xbe or an .iso image.
	private static boolean hasGame(File dir) {
		// A default.xbe checks first; otherwise any file whose name ends in .iso in any case, such
		// as Game.ISO, counts.
		if (new File(dir, "default.xbe").exists()) return true;
		var files = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder, which counts as no game.
		if (files == null) return false;
		// Locale.ROOT keeps lowercasing independent of the device language.
		for (var file : files)
			if (file.getName().toLowerCase(Locale.ROOT).endsWith(".iso"))
				return true;
		return false;
	}

	private void askAllFilesAccess() {
		// The message names the shared MostWanted path and, by API level, all-files access or the
		// storage permission.
		String text = getString(R.string.storage_text,
				"/storage/emulated/0/MostWanted",
				getString(ALL_FILES_ACCESS ? R.string.storage_all_files : R.string.storage_permission));
		// Not cancellable, so only a button closes it; dismissal then shows any pending update.
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.storage_access)
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(R.string.allow_access, (x, y) -> openAccessSettings())
				.setNeutralButton(R.string.import_game, (x, y) -> startImport())
				.setOnDismissListener(x -> tellOfUpdate())
				.show();
	}

	private void tellWhereTheGameGoes() {
		String text = getString(R.string.game_files_text, "/storage/emulated/0/MostWanted");
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.game_files)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.import_game, (x, y) -> startImport())
				.setOnDismissListener(x -> tellOfUpdate())
				.show();
	}

	private void startImport() {
		// importing takes whatever pick returns, so when no picker starts the flag stays false and
		// askForGame can prompt again.
		importing = importer.pick();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Results for any other request are passed to SDLActivity.
		if (request != GameImporter.REQUEST) {
			super.onActivityResult(request, result, data);
			return;
		}
		// A cancelled pick or a result without data ends the import without copying.
		var uri = result == RESULT_OK && data != null ? data.getData() : null;
		if (uri == null) {
			importing = false;
			return;
		}
		// With storage access the game goes to the shared MostWanted folder, otherwise to the
		// private assets folder askForGame also searches.
		var target = hasStorageAccess()
				? new File(Environment.getExternalStorageDirectory(), "MostWanted")
				: new File(getExternalFilesDir(null), "assets");
		importer.copy(uri, target, ok -> {
			importing = false;
			// A failed copy brings the game prompt back; the update check runs either way once
			// importing is cleared.
			if (!ok) askForGame();
			tellOfUpdate();
		});
	}

	private void openAccessSettings() {
		// storageAsked stays true after the first request, so if the system no longer asks for a
		// rationale, later taps open the app's settings page.
		if (!ALL_FILES_ACCESS) {
			// Once the system no longer shows the prompt, only the app's
			// settings page can grant the access.
			if (storageAsked && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getPackageName())));
			} else {
				storageAsked = true;
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
			}
			return;
		}
		// Each settings screen is tried in turn, from the app-specific all-files page to the
		// general one, then the app's details page.
		try {
			startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			} catch (ActivityNotFoundException e2) {
				startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getPackageName())));
			}
		}
	}

	/**
	 * Implemented in the native library; the Java side calls them only when loose confirms the
	 * libraries loaded, and onWindowFocusChanged checks the same flag before its release call.
	 */
	private static native void nativeLooseAxes(float lx, float ly, float rx, float ry,
			float lt, float rt, float hx, float hy);
	private static native void nativeLooseKey(int keycode, boolean down);
	private static native void nativeLooseRelease();
}
