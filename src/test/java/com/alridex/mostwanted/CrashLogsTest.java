/*
 * Robolectric tests of the crash logs that MostWantedActivity writes on resume, from exit records
 * seeded into the shadow ActivityManager. field and message build protobuf bytes by hand to make a
 * native tombstone, died registers one exit, and pass resumes the activity, joins the "crash-logs"
 * thread and then drains the main looper. log reads the file whose name comes from an exit's
 * timestamp. The tests check the text written for each kind of death, that a second pass writes
 * nothing again, and that logs go to the app's own folder when the shared folder cannot be used.
 */
package com.alridex.mostwanted;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Crash logs written on resume, from the deaths the activity manager recorded. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogsTest {
	/**
	 * Each death below is one second after the one before, so each gets its own file name, which
	 * has a resolution of seconds.
	 */
	private static final long TIME = 1_700_000_000_000L;
	/**
	 * The shared logs folder on external storage, which the first test expects to be used.
	 */
	private final File logs = new File(Environment.getExternalStorageDirectory(), "MostWanted/logs");

	@Before
	public void setUp() {
		// Points the release address at a file that does not exist, so any update check made
		// during the test fails at once instead of going to the network.
		System.setProperty(UpdateChecker.RELEASES, "file:///nonexistent");
		MostWantedActivityTest.access(true);
	}

	@After
	public void tearDown() {
		System.clearProperty(UpdateChecker.RELEASES);
	}

	/** A protobuf field: a number as a varint, text or a nested message as bytes. */
	private static byte[] field(int number, Object value) {
		var out = new ByteArrayOutputStream();
		// Long values are written as varints (wire type 0); strings and byte arrays are
		// length-delimited (wire type 2).
		boolean bytes = !(value instanceof Long);
		byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
				: bytes ? (byte[]) value : null;
		// Writes two varints: first the tag (field number shifted left by 3, ORed with the wire
		// type), then either the length or the value; field(1, 0x1234L) gives 08 B4 24.
		for (long v : new long[] {number << 3 | (bytes ? 2 : 0), bytes ? data.length : (Long) value})
			for (; ; v >>>= 7) {
				// Seven bits go in each byte, low bits first, and the high bit is set while more
				// bytes follow: 0x1234 gives 0xB4, then 0x24.
				out.write((int) (v & 0x7f) | (v > 0x7f ? 0x80 : 0));
				if (v <= 0x7f) break;
			}
		if (bytes) out.write(data, 0, data.length);
		return out.toByteArray();
	}

	private static byte[] message(byte[]... fields) {
		// A message is just its fields one after another, so a nested message is passed to field
		// as its bytes.
		var out = new ByteArrayOutputStream();
		for (byte[] f : fields) out.write(f, 0, f.length);
		return out.toByteArray();
	}

	private static void died(int reason, long time, byte[] trace) {
		var am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		// The pid 4321 and the process name match the tombstone's values; only an ANR gets a
		// description.
		shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(reason)
				.setTimestamp(time).setProcessName("com.alridex.mostwanted").setPid(4321)
				.setDescription(reason == ApplicationExitInfo.REASON_ANR ? "Input dispatching timed out" : null)
				.setTraceInputStream(new ByteArrayInputStream(trace)).build());
	}

	/** Resumes the activity and waits for the pass it starts. */
	private static void pass(ActivityController<MostWantedActivity> controller) throws Exception {
		controller.resume();
		// Waits up to 10 seconds on each thread named "crash-logs", then runs the work it posted
		// to the main looper.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("crash-logs")) thread.join(10000);
		shadowOf(getMainLooper()).idle();
	}

	private String log(long time) throws Exception {
		// The file name is the death's timestamp formatted down to the second with this pattern.
		var name = "crash_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(time)) + ".txt";
		return new String(Files.readAllBytes(new File(logs, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void crashesAndAnrsAreWrittenOnce() throws Exception {
		// One stack frame whose pc, function name, offset and library path reappear in the
		// asserted "#00 pc" line.
		byte[] frame = message(field(1, 0x1234L), field(4, "crash"), field(5, 8L), field(6, "/data/app/lib/arm64/libmain.so"));
		byte[] thread = message(field(1, 4322L), field(2, "SDLThread"), field(3, message(field(1, "x0"), field(2, 0xdeadL))),
				field(4, frame));
		// The pid 4321, tid 4322, process name, signal details, abort message, register and log
		// line all reappear in the asserted text.
		byte[] tombstone = message(field(5, 4321L), field(6, 4322L), field(9, "com.alridex.mostwanted"),
				field(10, message(field(1, 11L), field(2, "SIGSEGV"), field(3, 1L), field(4, "SEGV_MAPERR"),
						field(8, 1L), field(9, 0x10L))),
				field(14, "oops"), field(16, message(field(1, 4322L), field(2, thread))),
				field(18, message(field(1, "main"), field(2, message(field(1, "01-02 03:04:05.678"), field(2, 4321L),
						field(3, 4322L), field(4, 6L), field(5, "libc"), field(6, "Fatal signal 11"))))));
		died(ApplicationExitInfo.REASON_CRASH_NATIVE, TIME, tombstone);
		died(ApplicationExitInfo.REASON_CRASH, TIME + 1000, "java.lang.IllegalStateException: boom".getBytes());
		died(ApplicationExitInfo.REASON_ANR, TIME + 2000, "\"main\" prio=5 tid=1 Blocked".getBytes());
		// Tag 0x0a opens field 1 as length-delimited and claims 5 bytes, but only one follows, so
		// the tombstone cannot be parsed.
		died(ApplicationExitInfo.REASON_CRASH_NATIVE, TIME + 3000, new byte[] {0x0a, 0x05, 0x61});
		// A user-requested exit, which the count below shows yields no log.
		died(ApplicationExitInfo.REASON_USER_REQUESTED, TIME + 4000, new byte[0]);

		var controller = Robolectric.buildActivity(MostWantedActivity.class).create().start();
		pass(controller);
		// Five deaths give four files: the native, Java and ANR crashes plus the unreadable
		// tombstone.
		assertEquals(4, logs.list().length);
		String text = log(TIME);
		assertTrue(text, text.startsWith("Most Wanted native crash, "));
		assertTrue(text, text.contains("pid: 4321, tid: 4322, name: SDLThread  >>> com.alridex.mostwanted <<<\n"));
		assertTrue(text, text.contains("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x10\n"));
		assertTrue(text, text.contains("Abort message: 'oops'\n"));
		assertTrue(text, text.contains("    x0   000000000000dead\n"));
		assertTrue(text, text.contains("      #00 pc 0000000000001234  /data/app/lib/arm64/libmain.so (crash+8)\n"));
		// The log section with its heading comes last in the native crash text.
		assertTrue(text, text.endsWith("\n--------- log main\n01-02 03:04:05.678  4321  4322 E libc: Fatal signal 11\n"));
		text = log(TIME + 1000);
		assertTrue(text, text.startsWith("Most Wanted Java crash, "));
		assertTrue(text, text.endsWith("\n\njava.lang.IllegalStateException: boom"));
		text = log(TIME + 2000);
		assertTrue(text, text.startsWith("Most Wanted not responding (ANR), "));
		assertTrue(text, text.contains("Process: com.alridex.mostwanted (pid 4321)\nDescription: Input dispatching timed out\n"));
		assertTrue(text, text.endsWith("\"main\" prio=5 tid=1 Blocked"));
		text = log(TIME + 3000);
		assertTrue(text, text.contains("The tombstone could not be read ("));
		// An unreadable tombstone is dumped in hex, with a space after each byte.
		assertTrue(text, text.endsWith("its bytes in hex:\n0a 05 61 \n"));

		// The next pass has nothing new to write.
		for (File file : logs.listFiles()) assertTrue(file.delete());
		// Pausing first lets resume run again, which starts a second pass over the same recorded
		// deaths.
		pass(controller.pause());
		assertEquals(0, logs.list().length);
	}

	@Test
	public void logsFallBackToTheAppsOwnFolder() throws Exception {
		died(ApplicationExitInfo.REASON_CRASH, TIME, "boom".getBytes());
		assertTrue(logs.getParentFile().mkdirs());
		// A plain file where the logs folder should be keeps that folder from being created.
		assertTrue(logs.createNewFile());
		var controller = Robolectric.buildActivity(MostWantedActivity.class).create().start();
		pass(controller);
		Context app = RuntimeEnvironment.getApplication();
		// The one crash must be written to the logs folder under the app's own external files
		// folder.
		assertEquals(1, new File(app.getExternalFilesDir(null), "logs").list().length);
	}
}
