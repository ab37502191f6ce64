/*
 * Asks the project's GitHub releases whether a newer version than the installed one is out. The
 * request runs on a background thread and the answer comes back on the main thread. A version
 * the user chose to skip is remembered in the shared preferences and kept quiet by the silent
 * check only.
 */
package com.alridex.mostwanted;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateChecker {
	/**
	 * System property holding the latest-release address; by default the GitHub API address of
	 * the page in github_url. Tests point it at a local server.
	 */
	static final String RELEASES = "mostwanted.releases";
	private static final String SKIPPED = "skipped_version";
	private static final int TIMEOUT = 10000;

	// Called on the main thread with the newer release or null; offline is true only when the
	// request failed.
	interface Callback {
		void done(Release release, boolean offline);
	}

	static final class Release {
		final String name, tag, page;
		// Release notes, empty when there are none.
		final String changes;
		// Download address of the release's apk, or null when it has none.
		final String apk;

		private Release(JSONObject json) throws JSONException {
			tag = json.getString("tag_name");
			// A release without a title goes by its tag.
			name = json.isNull("name") || json.optString("name").isEmpty() ? tag : json.optString("name");
			changes = json.isNull("body") ? "" : json.optString("body").trim();
			page = json.optString("html_url");
			String file = null;
			var assets = json.optJSONArray("assets");
			for (int i = 0; assets != null && i < assets.length() && file == null; i++) {
				var url = assets.optJSONObject(i) != null
						? assets.optJSONObject(i).optString("browser_download_url") : "";
				if (url.endsWith(".apk")) file = url;
			}
			apk = file;
		}
	}

	private UpdateChecker() {}

	static void check(Context context, boolean manual, Callback callback) {
		var app = context.getApplicationContext();
		// https://github.com/OWNER/REPO becomes https://api.github.com/repos/OWNER/REPO/releases/latest.
		var page = app.getString(R.string.github_url).replaceAll("/+$", "");
		var address = System.getProperty(RELEASES, page.replaceFirst("^https?://github\\.com/",
				"https://api.github.com/repos/") + "/releases/latest");
		var installed = installedVersion(app);
		// Only the silent check honours a skipped version.
		var skipped = manual ? null : app.getSharedPreferences(MostWantedActivity.SHARED,
				Context.MODE_PRIVATE).getString(SKIPPED, null);
		var main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Release found = null;
			boolean offline = false;
			try {
				var release = new Release(new JSONObject(fetch(address)));
				if (newer(release.tag, installed) && !release.tag.equals(skipped)) found = release;
			} catch (Exception e) {
				// No network, an error status or an unreadable answer all count as a failed check.
				offline = true;
			}
			var result = found;
			var failed = offline;
			main.post(() -> callback.done(result, failed));
		}, "UpdateChecker").start();
	}

	// The silent check stays quiet about this tag from now on.
	static void skip(Context context, String tag) {
		context.getSharedPreferences(MostWantedActivity.SHARED, Context.MODE_PRIVATE).edit()
				.putString(SKIPPED, tag).apply();
	}

	// The installed versionName, or an empty string when it cannot be read.
	static String installedVersion(Context context) {
		try {
			var version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (Exception e) {
			return "";
		}
	}

	private static String fetch(String address) throws Exception {
		var connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Accept", "application/vnd.github+json");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			try (InputStream in = connection.getInputStream()) {
				return new String(CrashLogs.readAll(in), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	// True when tag names a higher version than installed, number by number, so 1.10 is above
	// 1.9 and 1.2 equals 1.2.0.
	private static boolean newer(String tag, String installed) {
		var a = numbers(tag);
		var b = numbers(installed);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	// "v1.2.3" gives 1, 2, 3; each part counts by its leading digits, none counting as 0.
	private static long[] numbers(String version) {
		var parts = version.trim().replaceFirst("^[vV]", "").split("\\.");
		var result = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			var digits = parts[i].replaceFirst("(?s)^(\\d{0,18}).*$", "$1");
			result[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
		}
		return result;
	}
}
