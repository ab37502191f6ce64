package com.alridex.mostwanted;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the crashes and ANRs that Android recorded for this app to text files, one per death.
 * Native crashes come with a tombstone, which is turned into a readable report: signal, registers,
 * each thread's backtrace and the log lines the system kept.
 */
final class CrashLogs {


	/**
	 * Remembers the timestamp of the last dead process already written down.
	 */
	private static final String PREFS = "crash_logs", LAST = "last";

	private static final String TAG = "MostWantedCrash";

	/**
	 * Lets only one pass run at a time.
	 */
	private static final AtomicBoolean busy = new AtomicBoolean();

	private CrashLogs() {
	}


	/**
	 * Writes every death recorded since the last one written to its own file in {@code logs}, or in
	 * {@code fallback} when that fails, on a thread of its own; the app does not wait for it.
	 */
	static void save(Context context, File logs, File fallback) {
		// Exit reasons exist only from API 30. When a pass is already running, a second call
		// returns at once rather than queueing.
		if (Build.VERSION.SDK_INT < 30 || !busy.compareAndSet(false, true))
			return;

		// The application context is used so the thread does not hold on to an Activity.
		Context app = context.getApplicationContext();
		new Thread(() -> {

			try {
				try {
					saveNow(app, logs, fallback);

				} catch (Throwable e) {
					Log.w(TAG, "crash logs", e);
				}

			} finally {
				// Cleared in finally so that a failed pass does not block every later one.
				busy.set(false);
			}

		}, "crash-logs").start();
	}

	/**
	 * One pass: asks the system who died recently and writes the deaths not yet seen.
	 */
	private static void saveNow(Context context, File logs, File fallback) throws Exception {
		if (Build.VERSION.SDK_INT < 30)
			return;

		ActivityManager am = context.getSystemService(ActivityManager.class);
		if (am == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// 0 on the first run, so every death the system still keeps gets written.
		long last = prefs.getLong(LAST, 0);
		long newest = last;

		for (ApplicationExitInfo exit : am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 0)) {

			int type = exit.getReason();

			// Deaths at or before the saved timestamp were handled by an earlier pass. Other exit
			// reasons are skipped without moving the mark.
			if (exit.getTimestamp() <= last ||
				type != ApplicationExitInfo.REASON_CRASH_NATIVE && type != ApplicationExitInfo.REASON_CRASH
				&& type != ApplicationExitInfo.REASON_ANR)
				continue;

			byte[] report = describe(exit);

			// The name resolves only to the second, so two deaths in the same second share a file
			// and the later one replaces the earlier.
			String name = "crash_" +
						  new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(exit.getTimestamp())) + ".txt";

			File out = new File(logs, name);
			// A death that neither folder took leaves the mark, so a later pass writes it again.
			if (write(out, report) || write(new File(fallback, name), report)) // fall back to the second folder
				newest = Math.max(newest, exit.getTimestamp());
		}

		// Saved only when something new was written; apply() writes in the background.
		if (newest != last)
			prefs.edit().putLong(LAST, newest).apply();
	}

	/**
	 * The report itself: when, how, which process, and the trace when there was one.
	 */
	private static byte[] describe(ApplicationExitInfo exit) throws Exception {
		StringBuilder out = new StringBuilder();

		String how = exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE ? "native crash"
				: exit.getReason() == ApplicationExitInfo.REASON_ANR ? "not responding (ANR)" : "Java crash";

		out.append("Most Wanted ").append(how).append(", ")
		   .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(exit.getTimestamp())))
		   .append("\nProcess: ")
		   .append(exit.getProcessName()).append(" (pid ").append(exit.getPid()).append(")\n");

		if (exit.getDescription() != null)
			out.append("Description: ").append(exit.getDescription()).append('\n');

		// PSS and RSS arrive in kB; integer division truncates, e.g. 307700 kB gives 300 MB.
		out.append("Status: ").append(exit.getStatus()).append(", PSS ").append(exit.getPss() / 1024).append(" MB,")
		   .append(" RSS ").append(exit.getRss() / 1024).append(" MB\n\n");

		byte[] trace = null;
		try (InputStream in = exit.getTraceInputStream()) {
			if (in != null) trace = readAll(in);
		}

		if (trace == null) {
			out.append("Android kept no trace of it.\n");
		} else if (exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {

			try {
				// The constructor parses only the top level, so a bad nested message throws
				// partway through tombstone(). Text already appended stays ahead of the hex dump.
				tombstone(out, new Msg(trace, 0, trace.length));
			} catch (Exception e) {
				// an unreadable tombstone is written out as hex
				out.append("The tombstone could not be read (").append(e).append("), its bytes in hex:\n");
				// 32 bytes per line, with a newline after every 32nd byte.
				for (int i = 0; i < trace.length; i++)
					out.append(String.format("%02x", trace[i] & 0xff)).append(i % 32 == 31 ? '\n' : ' ');
				out.append('\n');
			}
		} else {
			out.append(new String(trace, StandardCharsets.UTF_8));
		}

		return out.toString().getBytes(StandardCharsets.UTF_8);
	}


	private static boolean write(File file, byte[] bytes) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			return true;
		} catch (Exception e) {
			return false; // next try, another place
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);

		return out.toByteArray();
	}


	/**
	 * Writes a parsed tombstone as readable text.
	 */
	private static void tombstone(StringBuilder out, Msg t) {
		out.append("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n")
		   .append("Build fingerprint: '").append(t.str(2)).append("'\n")
		   .append("Revision: '").append(t.str(3)).append("'\n")
		   .append("Timestamp: ").append(t.str(4)).append('\n')
		   .append("Process uptime: ").append(t.num(20)).append("s\n");

		String cmdline = String.join(" ", t.strings(9)); // the repeated strings join up
		out.append("Cmdline: ").append(cmdline).append('\n');

		long pid = t.num(5), crashedTid = t.num(6);

		Map<Long, Msg> threads = new HashMap<>(); // thread id to thread
		// A later entry with the same thread id replaces the earlier one.
		for (Msg entry : t.messages(16))
			if (entry.msg(2) != null) // entries without a thread are skipped
				threads.put(entry.num(1), entry.msg(2));

		// Null when the crashing id has no thread entry; the name then shows "?" and no registers
		// are printed.
		Msg crashed = threads.get(crashedTid);

		out.append("pid: ").append(pid).append(", tid: ").append(crashedTid)
		   .append(", name: ").append(crashed != null ? crashed.str(2) : "?")
		   .append("  >>> ").append(cmdline).append(" <<<\n")
		   .append("uid: ").append(t.num(7)).append('\n');

		Msg signal = t.msg(10);
		if (signal != null) {
			out.append("signal ").append((int) signal.num(1)).append(" (").append(signal.str(2)).append(')')
			   .append(", code ").append((int) signal.num(3)).append(" (").append(signal.str(4)).append(')');

			if (signal.num(8) != 0) out.append(", fault addr 0x").append(Long.toHexString(signal.num(9)));
			if (signal.num(5) != 0)
				out.append(", from pid ").append((int) signal.num(7)).append(", uid ").append((int) signal.num(6));

			out.append('\n');
		}

		if (!t.str(14).isEmpty()) out.append("Abort message: '").append(t.str(14)).append("'\n");

		for (Msg cause : t.messages(15))
			out.append("Cause: ").append(cause.str(1)).append('\n');

		if (crashed != null) thread(out, crashed, true);

		// HashMap order, so the remaining threads come out in no set order.
		for (Map.Entry<Long, Msg> entry : threads.entrySet()) {
			// The crashed thread was already printed above with its registers.
			if (entry.getKey() == crashedTid) continue;

			out.append("\n--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n")
			   .append("pid: ").append(pid).append(", tid: ").append(entry.getKey())
			   .append(", name: ").append(entry.getValue().str(2))
			   .append("  >>> ").append(cmdline).append(" <<<\n");

			thread(out, entry.getValue(), false);
		}

		for (Msg buffer : t.messages(18)) {
			out.append("\n--------- log ").append(buffer.str(1)).append('\n');

			for (Msg line : buffer.messages(2)) {
				int level = (int) line.num(4);
				// Levels 2 to 7 map to V D I W E F, e.g. 6 gives 'E'; anything else prints '?'.
				char lvl = level >= 2 && level <= 7 ? "VDIWEF".charAt(level - 2) : '?'; // android.util.Log's levels

				out.append(line.str(1)).append(' ')
				   .append(String.format(Locale.US, "%5d %5d", line.num(2), line.num(3))) // pid and tid
				   .append(' ').append(lvl).append(' ');

				String tag = line.str(5);
				out.append(tag).append(": ").append(line.str(6)).append('\n');
			}
		}
	}

	/**
	 * Writes one thread's registers, notes and backtrace.
	 */
	private static void thread(StringBuilder out, Msg t, boolean withRegisters) {
		if (withRegisters) {
			List<Msg> registers = t.messages(3);
			// Four registers per line, e.g. six registers give a line of four and a line of two.
			for (int i = 0; i < registers.size(); i++)
				out.append(i % 4 == 0 ? "    " : "  ")
				   .append(String.format(Locale.US, "%-4s %016x", registers.get(i).str(1), registers.get(i).num(2)))
				   .append(i % 4 == 3 || i == registers.size() - 1 ? "\n" : "");
		}

		for (String note : t.strings(7))
			out.append("  NOTE: ").append(note).append('\n');

		List<Msg> frames = t.messages(4);
		out.append(frames.size() == 1 ? "\nbacktrace:\n" : "\n" + frames.size() + " total frames\nbacktrace:\n");
		for (int i = 0; i < frames.size(); i++) {
			Msg frame = frames.get(i);
			out.append(String.format(Locale.US, "      #%02d pc %016x  %s", i, frame.num(1), frame.str(6)));
			if (frame.num(7) != 0) out.append(" (offset 0x").append(Long.toHexString(frame.num(7))).append(')');
			if (!frame.str(4).isEmpty())
				out.append(" (").append(frame.str(4)).append('+').append(frame.num(5)).append(')');
			if (!frame.str(8).isEmpty()) out.append(" (BuildId: ").append(frame.str(8)).append(')');
			out.append('\n');
		}
	}

	/**
	 * A protobuf message read into its fields by number; length-delimited values stay unparsed
	 * until they are asked for as text or as a message.
	 */
	private static final class Msg {

		private final Map<Integer, List<Object>> fields = new HashMap<>();


		Msg(byte[] b, int at, int end) {
			while (at < end) {

				long tag = 0;
				// Varint: 7 bits per byte, low group first, going on while the top bit is set (a
				// negative byte). E.g. 0x96 0x01 gives 150. A buffer ending mid-varint throws
				// ArrayIndexOutOfBoundsException.
				for (int s = 0; ; s += 7) {
					byte x = b[at++];
					tag |= (long) (x & 0x7f) << s;
					if (x >= 0) break;
				}

				// E.g. tag 0x12 is field 2, wire type 2.
				int field = (int) (tag >>> 3), wire = (int) (tag & 7);
				Object value;

				if (wire == 0) { // varint
					long v = 0;
					for (int s = 0; ; s += 7) {
						byte x = b[at++];
						v |= (long) (x & 0x7f) << s;
						if (x >= 0) break;
					}
					value = v;
				} else if (wire == 1) { // eight bytes
					long v = 0;
					// Little-endian, so the byte at at + 7 is the most significant.
					for (int i = 7; i >= 0; i--)
						v = v << 8 | b[at + i] & 0xff;
					at += 8;
					value = v;
				} else if (wire == 2) { // length-delimited: strings, bytes, sub-messages

					long size = 0;
					for (int s = 0; ; s += 7) {
						byte x = b[at++];
						size |= (long) (x & 0x7f) << s;
						if (x >= 0) break;
					}

					// a negative size or one past the end of the message is rejected
					if (size < 0 || at + size > end)
						throw new IllegalStateException("field " + field + " runs over");

					value = new Range(b, at, (int) size);
					at += (int) size;
				} else if (wire == 5) { // four bytes
					// Little-endian and unsigned, e.g. 01 00 00 80 gives 2147483649.
					value = (long) b[at] & 0xff | (long) (b[at + 1] & 0xff) << 8 |
							(long) (b[at + 2] & 0xff) << 16 | (long) (b[at + 3] & 0xff) << 24;
					at += 4;
				} else {
					throw new IllegalStateException("wire type " + wire);
				}

				// Repeated fields keep the order they appear in.
				fields.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
			}

			// Catches a fixed-size value that read past end while staying inside the array.
			if (at != end) throw new IllegalStateException("message runs over");
		}


		/**
		 * The first number of that field, 0 when there is none.
		 */
		long num(int field) {
			List<Object> v = fields.get(field);
			// Only the first value counts; a field stored as bytes also gives 0.
			return v != null && v.get(0) instanceof Long ? (long) v.get(0) : 0;
		}

		/**
		 * The first span of bytes of that field, as text.
		 */
		String str(int field) {
			List<Object> v = fields.get(field);
			return v != null && v.get(0) instanceof Range ? ((Range) v.get(0)).str() : "";
		}

		/**
		 * Every copy of that field, as text.
		 */
		List<String> strings(int field) {
			List<String> all = new ArrayList<>();
			List<Object> v = fields.get(field);
			if (v != null)
				for (Object x : v)
					if (x instanceof Range) all.add(((Range) x).str());

			return all;
		}

		/**
		 * The first span of bytes of that field, as the message it carries.
		 */
		Msg msg(int field) {
			List<Object> v = fields.get(field);
			// Parsed again on every call, and parse errors surface here rather than when the outer
			// message was built.
			return v != null && v.get(0) instanceof Range ? ((Range) v.get(0)).msg() : null;
		}

		/**
		 * Every copy of that field, as messages.
		 */
		List<Msg> messages(int field) {
			List<Msg> all = new ArrayList<>();
			List<Object> v = fields.get(field);
			if (v != null)
				for (Object x : v)
					if (x instanceof Range) all.add(((Range) x).msg());

			return all;
		}


		/**
		 * A span of bytes still in the buffer: read only when asked, never copied out.
		 */
		private static final class Range {

			/**
			 * The whole tombstone buffer, shared by every Range cut from it.
			 */
			final byte[] data;

			final int at, length;


			Range(byte[] data, int at, int length) {
				this.data = data;
				this.at = at;
				this.length = length;
			}


			String str() {
				return new String(data, at, length, StandardCharsets.UTF_8);
			}

			Msg msg() {
				return new Msg(data, at, at + length);
			}
		}
	}
}
