/*
 * Tests start a loopback HttpServer whose /latest path returns whatever JSON the latest field
 * holds, point UpdateChecker at it through the RELEASES system property, then drive
 * MostWantedActivity under Robolectric. setUp grants storage access and creates
 * MostWanted/default.xbe so the update dialog is the first dialog shown, and tearDown clears the
 * property and stops any server still held. Each test builds a release with release(), lets the
 * background check finish with waitFor, takes the new dialog with nextDialog and presses its
 * buttons with click.
 */
package com.alridex.mostwanted;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The update check against a release server on 127.0.0.1: the activity's update dialog and its
 * buttons, the skipped version, and the manual check's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	/**
	 * The URL the Download button should open when the release lists it among its assets.
	 */
	private static final String APK = "https://example.invalid/mostwanted.apk";
	/**
	 * The release page Download falls back to when no listed asset is taken.
	 */
	private static final String PAGE = "https://example.invalid/releases/tag/x";

	private HttpServer server;
	/** What the server answers with, swapped by the tests between checks. */
	private volatile String latest;
	private String installed;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler reads latest on the server's thread at each request, so a value set between
		// checks is what the next check gets.
		server.createContext("/latest", exchange -> {
			var body = latest.getBytes(StandardCharsets.UTF_8);
			// The exact body length fixes the response size; closing the body stream then
			// completes the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Port 0 at creation lets the system choose a free port, which is read back here to build
		// the URL.
		System.setProperty(UpdateChecker.RELEASES,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
		// Storage access and a game in place, so no other dialog comes before the update.
		// Robolectric 4.18.1 has no ShadowEnvironment.setIsExternalStorageManager:
		// isExternalStorageManager needs a primary external dir and, with the app op at its
		// default, goes by this permission.
		ShadowEnvironment.addExternalDir("primary");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		var home = new File(Environment.getExternalStorageDirectory(), "MostWanted");
		home.mkdirs();
		new File(home, "default.xbe").createNewFile();
		assertTrue(Environment.isExternalStorageManager() && new File(home, "default.xbe").isFile());
		installed = UpdateChecker.installedVersion(RuntimeEnvironment.getApplication());
		assertFalse("the manifest's versionName", installed.isEmpty());
	}

	@After
	public void tearDown() {
		System.clearProperty(UpdateChecker.RELEASES);
		if (server != null) server.stop(0);
	}

	/**
	 * The body becomes JSON null when null, and each file becomes one asset with only a
	 * browser_download_url.
	 */
	private static String release(String tag, String body, String... files) throws Exception {
		var assets = new JSONArray();
		for (var file : files) assets.put(new JSONObject().put("browser_download_url", file));
		return new JSONObject().put("tag_name", tag).put("name", "Most Wanted " + tag)
				.put("body", body == null ? JSONObject.NULL : body).put("html_url", PAGE)
				.put("assets", assets).toString();
	}

	// Runs the main looper until the background check has called back.
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about five seconds; each round first runs the callbacks
		// posted to the main looper.
		for (int i = 0; i < 200; i++) {
			shadowOf(getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
		// Compared by identity so a dialog already handled does not count, and it must also be
		// showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs work the click posted, such as starting the download activity, before the
		// assertions read it.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void newerReleaseOffersTheApkOrElseThePage() throws Exception {
		// The zip comes first among the assets, yet the assertion below expects the apk's URL.
		latest = release("v" + installed + ".1", "Faster loading.",
				"https://example.invalid/notes.zip", APK);
		var activity = Robolectric.buildActivity(MostWantedActivity.class).setup().get();
		var dialog = nextDialog(null);
		assertEquals(activity.getString(R.string.update_available), shadowOf(dialog).getTitle());
		var message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("Most Wanted v" + installed + ".1"));
		assertTrue(message, message.contains("Faster loading."));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(APK, shadowOf(activity).getNextStartedActivity().getDataString());

		// A release without an apk, and without notes, sends Download to its page.
		latest = release(installed + ".0.1", null);
		activity.checkForUpdates();
		dialog = nextDialog(dialog);
		assertFalse(shadowOf(dialog).getMessage().toString().contains(
				activity.getString(R.string.update_whats_new)));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void skippedVersionKeepsOnlyTheSilentCheckQuiet() throws Exception {
		var tag = installed + ".1";
		latest = release(tag, "", APK);
		var activity = Robolectric.buildActivity(MostWantedActivity.class).setup().get();
		// The neutral button skips this version: the silent check below then answers null.
		click(nextDialog(null), DialogInterface.BUTTON_NEUTRAL);

		var silent = new UpdateChecker.Release[1];
		var manual = new UpdateChecker.Release[1];
		var answers = new int[1];
		// false asks for the silent check and true for the manual one; both answer through
		// callbacks counted in answers.
		UpdateChecker.check(activity, false, (u, offline) -> {
			assertFalse(offline);
			silent[0] = u;
			answers[0]++;
		});
		UpdateChecker.check(activity, true, (u, offline) -> {
			manual[0] = u;
			answers[0]++;
		});
		waitFor(() -> answers[0] == 2);
		assertNull(silent[0]);
		assertNotNull(manual[0]);
		assertEquals(tag, manual[0].tag);
		// An empty release body stays an empty changes string.
		assertEquals("", manual[0].changes);

		// A later release is offered again.
		latest = release(installed + ".2", "", APK);
		// Kept so nextDialog waits for the dialog of the new activity, not this one.
		var skipped = ShadowAlertDialog.getLatestAlertDialog();
		// Only starting a new activity here, with no manual check, shows that its silent check
		// offers the newer release.
		Robolectric.buildActivity(MostWantedActivity.class).setup();
		assertEquals(activity.getString(R.string.update_available),
				shadowOf(nextDialog(skipped)).getTitle());
	}

	@Test
	public void manualCheckSaysNoUpdateOrCheckFailed() throws Exception {
		// A "v" prefix and a trailing .0 still count as the same version.
		latest = release("v" + installed + ".0", "", APK);
		var activity = Robolectric.buildActivity(MostWantedActivity.class).setup().get();
		activity.checkForUpdates();
		var dialog = nextDialog(null);
		assertEquals(activity.getString(R.string.no_update), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.latest_version, installed),
				shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		// With the server stopped the check cannot connect, and null keeps tearDown from stopping
		// it twice.
		server.stop(0);
		server = null;
		activity.checkForUpdates();
		dialog = nextDialog(dialog);
		assertEquals(activity.getString(R.string.update_check_failed), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.update_unreachable),
				shadowOf(dialog).getMessage().toString());
	}
}
