/*
 * Stand-in for the Android-only libarchive binding (me.zhanghai.android.libarchive), whose native
 * code cannot load on this host. An entry handle from Archive.readNextHeader names one of the
 * entries below, which Archive fills in from junrar (RAR) or commons-compress (7z). Only the
 * accessors ModArchive calls are here.
 */
package me.zhanghai.android.libarchive;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArchiveEntry {

    /** File type bits of a regular file and of a directory, as in a stat mode. */
    static final int REGULAR = 0x8000;
    static final int DIRECTORY = 0x4000;

    /** Live entries by handle. An entry is dropped when its archive moves on or is freed. */
    static final Map<Long, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ArchiveEntry() {
    }

    /** The path as UTF-8 bytes, with '/' between folders; null when the entry has none. */
    public static byte[] pathname(long entry) {
        String path = get(entry).path;
        return path == null ? null : path.getBytes(StandardCharsets.UTF_8);
    }

    public static String pathnameUtf8(long entry) {
        return get(entry).path;
    }

    /** REGULAR or DIRECTORY. */
    public static int filetype(long entry) {
        return get(entry).type;
    }

    public static boolean sizeIsSet(long entry) {
        return get(entry).size >= 0;
    }

    /** The uncompressed size, 0 when it is not known. */
    public static long size(long entry) {
        return Math.max(0, get(entry).size);
    }

    private static Entry get(long entry) {
        Entry found = ENTRIES.get(entry);
        if (found == null) {
            throw new IllegalArgumentException("no archive entry " + entry);
        }
        return found;
    }

    static final class Entry {
        final String path;
        final int type;
        /** Negative when unknown. */
        final long size;

        Entry(String path, int type, long size) {
            this.path = path;
            this.type = type;
            this.size = size;
        }
    }
}
