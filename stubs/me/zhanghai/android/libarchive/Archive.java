/*
 * Stand-in for the Android-only libarchive binding (me.zhanghai.android.libarchive), whose native
 * code cannot load on this host. It keeps the binding's shape, static calls on long handles, and
 * hands the work on: RAR to junrar, 7z to commons-compress. Only the calls ModArchive makes are
 * here, so ModArchive's own code runs unchanged.
 */
package me.zhanghai.android.libarchive;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public final class Archive {

    /** Archives from readNew() until readFree(), by handle. */
    private static final Map<Long, Reader> OPEN = new ConcurrentHashMap<>();

    /** One counter for archive and entry handles. It starts at 1, so 0 never names anything. */
    private static final AtomicLong NEXT = new AtomicLong();

    private Archive() {
    }

    public static long readNew() {
        long archive = NEXT.incrementAndGet();
        OPEN.put(archive, new Reader());
        return archive;
    }

    /** Every filter junrar and commons-compress know is always on, so this only checks the handle. */
    public static void readSupportFilterAll(long archive) throws ArchiveException {
        reader(archive);
    }

    /** RAR and 7z are always on, so this only checks the handle. */
    public static void readSupportFormatAll(long archive) throws ArchiveException {
        reader(archive);
    }

    /** Opens the file named by UTF-8 bytes. The block size is left to the readers. */
    public static void readOpenFileName(long archive, byte[] fileName, int blockSize)
            throws ArchiveException {
        Reader reader = reader(archive);
        if (reader.source != null) {
            throw new ArchiveException("archive already open");
        }
        File file = new File(new String(fileName, StandardCharsets.UTF_8));
        byte[] magic = new byte[6];
        int count = 0;
        try (InputStream in = new FileInputStream(file)) {
            for (int read; count < magic.length
                    && (read = in.read(magic, count, magic.length - count)) > 0; ) {
                count += read;
            }
        } catch (IOException e) {
            throw new ArchiveException("cannot open " + file, e);
        }
        try {
            if (count >= 4 && magic[0] == 'R' && magic[1] == 'a' && magic[2] == 'r' && magic[3] == '!') {
                reader.source = new Rar(file);
            } else if (SevenZFile.matches(magic, count)) {
                reader.source = new SevenZ(file);
            } else {
                throw new ArchiveException("Unrecognized archive format");
            }
        } catch (IOException | RarException | RuntimeException e) {
            throw fail(e);
        }
    }

    /** The next entry's handle, or 0 at the end. The previous entry's handle stops being valid. */
    public static long readNextHeader(long archive) throws ArchiveException {
        Reader reader = opened(archive);
        ArchiveEntry.ENTRIES.remove(reader.entry);
        reader.entry = 0;
        ArchiveEntry.Entry next;
        try {
            next = reader.source.next();
        } catch (IOException | RarException | RuntimeException e) {
            throw fail(e);
        }
        if (next == null) {
            return 0;
        }
        reader.entry = NEXT.incrementAndGet();
        ArchiveEntry.ENTRIES.put(reader.entry, next);
        return reader.entry;
    }

    /** Passes over the rest of the current entry's data. */
    public static void readDataSkip(long archive) throws ArchiveException {
        Reader reader = opened(archive);
        try {
            reader.source.skip();
        } catch (IOException | RarException | RuntimeException e) {
            throw fail(e);
        }
    }

    /**
     * Puts the current entry's next bytes into the buffer from its position up to its limit,
     * moving the position past them. Returns how many were put, 0 once the entry has no more.
     */
    public static int readData(long archive, ByteBuffer buffer) throws ArchiveException {
        Reader reader = opened(archive);
        if (reader.entry == 0) {
            throw new ArchiveException("no current entry");
        }
        int wanted = buffer.remaining();
        if (reader.scratch.length < wanted) {
            reader.scratch = new byte[wanted];
        }
        int count;
        try {
            count = wanted == 0 ? 0 : reader.source.read(reader.scratch, 0, wanted);
        } catch (IOException | RarException | RuntimeException e) {
            throw fail(e);
        }
        if (count <= 0) {
            return 0;
        }
        buffer.put(reader.scratch, 0, count);
        return count;
    }

    /** Closes the archive and forgets its handle and its entry's. An unknown handle is ignored. */
    public static void readFree(long archive) {
        Reader reader = OPEN.remove(archive);
        if (reader == null) {
            return;
        }
        ArchiveEntry.ENTRIES.remove(reader.entry);
        if (reader.source != null) {
            try {
                reader.source.close();
            } catch (IOException ignored) {
                // Nothing is left to read from it.
            }
        }
    }

    private static Reader reader(long archive) throws ArchiveException {
        Reader reader = OPEN.get(archive);
        if (reader == null) {
            throw new ArchiveException("no archive " + archive);
        }
        return reader;
    }

    private static Reader opened(long archive) throws ArchiveException {
        Reader reader = reader(archive);
        if (reader.source == null) {
            throw new ArchiveException("archive not open");
        }
        return reader;
    }

    private static ArchiveException fail(Exception e) {
        if (e instanceof ArchiveException) {
            return (ArchiveException) e;
        }
        // junrar's exceptions mostly say what went wrong by their name alone.
        String message = e.getMessage();
        return new ArchiveException(message != null ? message : e.getClass().getSimpleName(), e);
    }

    private static final class Reader {
        Source source;
        /** The current entry's handle, 0 for none. */
        long entry;
        byte[] scratch = new byte[0];
    }

    /** One archive kind behind the handles. */
    private interface Source extends Closeable {
        /** The next entry, or null at the end. Whatever of the current entry was not read is passed over. */
        ArchiveEntry.Entry next() throws IOException, RarException;

        /** Up to len bytes of the current entry, or -1 when it has no more. */
        int read(byte[] b, int off, int len) throws IOException, RarException;

        void skip() throws IOException, RarException;
    }

    /**
     * RAR through junrar. junrar hands out a file only whole, so an entry is decoded into memory
     * on its first read and given out from there.
     */
    private static final class Rar implements Source {
        private final com.github.junrar.Archive rar;
        private final Iterator<FileHeader> headers;
        private FileHeader current;
        private Bytes data;
        /** Whether the current entry has gone through the decoder, or needs not. */
        private boolean done = true;

        Rar(File file) throws IOException, RarException {
            rar = new com.github.junrar.Archive(file);
            // junrar takes a file cut off after the signature for an empty archive.
            if (rar.getMainHeader() == null) {
                rar.close();
                throw new ArchiveException("Truncated RAR archive");
            }
            headers = rar.getFileHeaders().iterator();
        }

        @Override
        public ArchiveEntry.Entry next() throws RarException {
            skip();
            if (!headers.hasNext()) {
                current = null;
                return null;
            }
            current = headers.next();
            done = current.isDirectory();
            // RAR keeps Windows separators; entries are given with '/' like libarchive's.
            return new ArchiveEntry.Entry(current.getFileName().replace('\\', '/'),
                    current.isDirectory() ? ArchiveEntry.DIRECTORY : ArchiveEntry.REGULAR,
                    current.getFullUnpackSize());
        }

        @Override
        public int read(byte[] b, int off, int len) throws RarException {
            if (data == null) {
                if (done) {
                    return -1;
                }
                data = new Bytes(current.getFullUnpackSize());
                done = true;
                rar.extractFile(current, data);
            }
            return data.take(b, off, len);
        }

        /**
         * In a solid archive each file is decoded on from the ones before it, so a file passed
         * over is still decoded, into nothing.
         */
        @Override
        public void skip() throws RarException {
            if (!done && rar.getMainHeader().isSolid()) {
                rar.extractFile(current, new OutputStream() {
                    @Override
                    public void write(int b) {
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                    }
                });
            }
            done = true;
            data = null;
        }

        @Override
        public void close() throws IOException {
            rar.close();
        }
    }

    /** One decoded RAR file, read out from its own buffer. */
    private static final class Bytes extends ByteArrayOutputStream {
        private int at;

        Bytes(long size) {
            // A header's size only sizes the first buffer, and never beyond 16 MB.
            super((int) Math.max(32, Math.min(size, 16 << 20)));
        }

        int take(byte[] b, int off, int len) {
            if (at >= count) {
                return -1;
            }
            int n = Math.min(len, count - at);
            System.arraycopy(buf, at, b, off, n);
            at += n;
            return n;
        }
    }

    /** 7z through commons-compress, which reads entries in order and passes over unread data itself. */
    private static final class SevenZ implements Source {
        private final SevenZFile sevenZ;
        /** Whether the current entry has data left to give. */
        private boolean open;

        SevenZ(File file) throws IOException {
            sevenZ = SevenZFile.builder().setFile(file).get();
        }

        @Override
        public ArchiveEntry.Entry next() throws IOException {
            SevenZArchiveEntry entry;
            // Anti-items mark deletions in an update, not files, so they are left out.
            do {
                entry = sevenZ.getNextEntry();
            } while (entry != null && entry.isAntiItem());
            if (entry == null) {
                open = false;
                return null;
            }
            open = entry.hasStream();
            return new ArchiveEntry.Entry(entry.getName(),
                    entry.isDirectory() ? ArchiveEntry.DIRECTORY : ArchiveEntry.REGULAR, entry.getSize());
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return open ? sevenZ.read(b, off, len) : -1;
        }

        @Override
        public void skip() {
            open = false;
        }

        @Override
        public void close() throws IOException {
            sevenZ.close();
        }
    }
}
