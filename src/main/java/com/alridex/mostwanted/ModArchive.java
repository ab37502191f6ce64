package com.alridex.mostwanted;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFileOptions;

/**
 * Opens a mod archive (zip, rar or 7z) and keeps only the files the patcher can use: cars and textures,
 * with images shrunk. Everything kept is written out whole to a folder.
 */
final class ModArchive {

    /** The archive is of a kind that cannot be read. */
    static final class Unsupported extends IOException {
        Unsupported(String kind) {
            super(kind);
        }
    }

    /**
     * 262,144 KB. A 7z needing more memory is refused with an IOException, and sevenZ() then
     * retries it with libarchive.
     */
    private static final int SEVEN_Z_MEMORY_KB = 256 * 1024;   // 256 MB

    /** No single file larger than this is taken in. */
    private static final int MAX_FILE = 256 << 20;

    /** What the archive may total once it stops being a package and turns into loose files. */
    private static final long MAX_ALL = 8L << 30;

    /** Room left on the phone after reading, so a full archive never fills the storage. */
    private static final long ROOM = 256L << 20;

    private static final int BUFFER = 65536;

    /**
     * Static, so each read() replaces it, and it keeps the last consumer after read() returns.
     */
    private static Consumer<String> progress = s -> {};

    private ModArchive() {
    }

    /** The wanted files out of one archive, keyed by their path inside it, written to {@code folder}. */
    static Map<String, File> read(File archive, File folder) throws IOException {
        return read(archive, folder, s -> {
        });
    }

    static Map<String, File> read(File archive, File folder, Consumer<String> onProgress) throws IOException {
        progress = onProgress;
        // Clears what an earlier read left behind. Only plain files one level deep are removed,
        // which is all save() writes.
        clear(folder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot write to " + folder);
        }

        byte[] magic = new byte[8];
        int count;
        try (FileInputStream in = new FileInputStream(archive)) {
            // count is -1 for an empty file, which falls through to Unsupported("?").
            count = in.read(magic);
        }

        if (count >= 4 && magic[0] == 'P' && magic[1] == 'K') {
            return zip(archive, folder);
        }
        // Masked with 0xff because Java bytes are signed.
        if (count >= 6 && magic[0] == '7' && magic[1] == 'z' && (magic[2] & 0xff) == 0xbc
                && (magic[3] & 0xff) == 0xaf) {
            return sevenZ(archive, folder);
        }
        if (count >= 7 && magic[0] == 'R' && magic[1] == 'a' && magic[2] == 'r' && magic[3] == '!') {
            return libarchive(archive, folder);
        }
        // A file starting with '<' is labelled "HTML", which reads like a web page saved in place
        // of an archive.
        throw new Unsupported(count > 0 && magic[0] == '<' ? "HTML" : "?");
    }

    /**
     * True when any path in the archive belongs to a texture pack.
     */
    static boolean isTexturePack(File archive) {
        try {
            for (String name : names(archive)) {
                // Each path is tested alone, with backslashes turned into forward slashes first.
                if (!TexturePacks.packPaths(
                        Collections.singletonList(name.replace('\\', '/'))).isEmpty()) {
                    return true;
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // An archive that cannot be opened is not taken for a texture pack.
        }
        return false;
    }

    /** Every file's own path inside the archive, without a byte of it read. */
    private static List<String> names(File archive) throws IOException {
        List<String> names = new ArrayList<>();
        byte[] magic = new byte[8];
        int count;
        try (FileInputStream in = new FileInputStream(archive)) {
            count = in.read(magic);
        }
        if (count >= 4 && magic[0] == 'P' && magic[1] == 'K') {
            try (ZipFile zip = new ZipFile(archive)) {
                Enumeration<? extends ZipEntry> all = zip.entries();
                while (all.hasMoreElements()) {
                    names.add(all.nextElement().getName());
                }
            }
            return names;
        }
        // Any IOException from the 7z reader, such as exceeding the memory limit, falls through to
        // libarchive.
        if (count >= 6 && magic[0] == '7' && magic[1] == 'z') {
            try {
                try (SevenZFile sevenZ = new SevenZFile(archive,
                        SevenZFileOptions.builder().withMaxMemoryLimitInKb(SEVEN_Z_MEMORY_KB).build())) {
                    for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                        names.add(entry.getName());
                    }
                }
                return names;
            } catch (IOException notRead) {
                // Left to libarchive below.
            }
        }
        if (count < 4) {
            return names;
        }
        long arc = Archive.readNew();
        try {
            Archive.readSupportFilterAll(arc);
            Archive.readSupportFormatAll(arc);
            Archive.readOpenFileName(arc, archive.getPath().getBytes(StandardCharsets.UTF_8), BUFFER);
            long header;
            // A header of 0 marks the end of the archive.
            while ((header = Archive.readNextHeader(arc)) != 0) {
                byte[] name = ArchiveEntry.pathname(header);
                // The raw name bytes come first, read as UTF-8. The library's own UTF-8 name is
                // the fallback.
                String one = name == null ? ArchiveEntry.pathnameUtf8(header)
                        : new String(name, StandardCharsets.UTF_8);
                if (one != null) {
                    names.add(one);
                }
                Archive.readDataSkip(arc);
            }
        } finally {
            Archive.readFree(arc);
        }
        return names;
    }

    /** Deletes the folder and the files in it. */
    static void clear(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    /** Whether the patcher can use a file at all: a car or a texture file. */
    private static boolean wanted(String path) {
        return CarConverter.wanted(path) || TexturePacks.wanted(path);
    }

    /**
     * Keeps one file: shrinks it when it is an image that is not a car file, writes it whole to the folder,
     * and never lets the archive extract past what the phone has room for.
     */
    private static void save(Map<String, File> files, File folder, String path, byte[] bytes, long[] total)
            throws IOException {
        // Car files are kept byte for byte. A null from shrink() drops the file without an error.
        if (TexturePacks.isImage(path) && !CarConverter.wanted(path)) {
            bytes = TexturePacks.shrink(bytes);
            if (bytes == null) {
                return;
            }
        }
        // Counted after shrinking, against 8,589,934,592 bytes (8 GiB).
        total[0] += bytes.length;
        if (total[0] > MAX_ALL) {
            throw new IOException("the archive's files are too large");
        }
        // Each file needs its own size plus 268,435,456 bytes left free.
        if (folder.getUsableSpace() < bytes.length + ROOM) {
            throw new IOException("not enough storage left on the phone");
        }
        // Reports "read 20", "read 40" and so on.
        if (files.size() % 20 == 19) {
            progress.accept("read " + (files.size() + 1));
        }
        // Files are stored under numbers (0, 1, 2 …), so a path inside the archive never becomes a
        // file name on the phone. A path seen before keeps its number, and the later entry wins.
        String key = clean(path);
        File store = files.getOrDefault(key, new File(folder, String.valueOf(files.size())));
        try (FileOutputStream out = new FileOutputStream(store)) {
            out.write(bytes);
        }
        files.put(key, store);
    }

    /** One file, read as far as its bytes go. */
    private static byte[] all(Chunk source, long size, long[] total) throws IOException {
        // A declared size over 268,435,456 bytes is refused before anything is read.
        if (size > MAX_FILE) {
            throw new IOException("a file in the archive is too large");
        }
        // An unknown size (0 or -1) starts at 65,536 bytes. The buffer then doubles 65,536 →
        // 131,072 → … up to MAX_FILE.
        byte[] buffer = new byte[size > 0 ? (int) size : BUFFER];
        int read = 0;
        while (true) {
            // Grows only when full. A full buffer already at MAX_FILE is refused rather than read
            // further.
            if (read == buffer.length) {
                if (buffer.length >= MAX_FILE) {
                    throw new IOException("a file in the archive is too large");
                }
                buffer = Arrays.copyOf(buffer, (int) Math.min(MAX_FILE, (long) buffer.length * 2));
            }
            int count = source.read(buffer, read, buffer.length - read);
            if (count < 0) {
                break;
            }
            read += count;
        }
        // Trimmed to what was actually read. The declared size only sets the starting buffer.
        return read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
    }

    private static String clean(String path) {
        return path.replace('\\', '/');
    }

    private static Map<String, File> zip(File archive, File folder) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        long[] total = { 0 };
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !wanted(entry.getName())) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    save(files, folder, entry.getName(), all(in::read, entry.getSize(), total), total);
                }
            }
        }
        return files;
    }

    /**
     * Any IOException from the Java reader, including the size and storage ones from save(), sends
     * the whole archive through libarchive from the start.
     */
    private static Map<String, File> sevenZ(File archive, File folder) throws IOException {
        try {
            return sevenZJava(archive, folder);
        } catch (IOException tooBig) {
            return libarchive(archive, folder);
        }
    }

    private static Map<String, File> sevenZJava(File archive, File folder) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        long[] total = { 0 };
        SevenZFileOptions options = SevenZFileOptions.builder()
                .withMaxMemoryLimitInKb(SEVEN_Z_MEMORY_KB).build();
        try (SevenZFile sevenZ = new SevenZFile(archive, options)) {
            for (SevenZArchiveEntry entry; (entry = sevenZ.getNextEntry()) != null; ) {
                if (entry.isDirectory() || !wanted(entry.getName())) {
                    continue;
                }
                save(files, folder, entry.getName(), all(sevenZ::read, entry.getSize(), total), total);
            }
        }
        return files;
    }

    private static Map<String, File> libarchive(File archive, File folder) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        long[] total = { 0 };
        long arc;
        // A native library that cannot load is reported as an unsupported archive.
        try {
            arc = Archive.readNew();
        } catch (LinkageError e) {
            throw new Unsupported("libarchive");
        }
        try {
            Archive.readSupportFilterAll(arc);
            Archive.readSupportFormatAll(arc);
            Archive.readOpenFileName(arc, archive.getPath().getBytes(StandardCharsets.UTF_8), BUFFER);

            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
            for (long entry; (entry = Archive.readNextHeader(arc)) != 0; ) {
                byte[] name = ArchiveEntry.pathname(entry);
                String path = name == null ? ArchiveEntry.pathnameUtf8(entry)
                        : new String(name, StandardCharsets.UTF_8);
                // Only regular files, where the mode type bits are 0x8000, are taken.
                if (path == null || (ArchiveEntry.filetype(entry) & 0xf000) != 0x8000
                        || !wanted(path)) {
                    continue;
                }
                // An unset size is passed as 0, which all() treats as unknown.
                long size = ArchiveEntry.sizeIsSet(entry) ? ArchiveEntry.size(entry) : 0;
                Chunk source = (out, off, len) -> {
                    buffer.clear();
                    // Never reads more than the caller asked for or the 65,536-byte buffer holds.
                    buffer.limit(Math.min(len, buffer.capacity()));
                    Archive.readData(arc, buffer);
                    buffer.flip();
                    int count = buffer.remaining();
                    // No data left in the entry is reported as -1, the end marker all() stops on.
                    if (count == 0) {
                        return -1;
                    }
                    buffer.get(out, off, count);
                    return count;
                };
                save(files, folder, path, all(source, size, total), total);
            }
        } finally {
            Archive.readFree(arc);
        }
        return files;
    }

    private interface Chunk {
        /**
         * Returns the number of bytes read, or -1 at the end, like InputStream.read.
         */
        int read(byte[] destination, int off, int limit) throws IOException;
    }
}
