/*
 * Turns a car mod's geometry, textures, script, strings and logo into files for an Xbox disc
 * build, then writes a new data archive and disc index for them. convert reads one car's files,
 * rebuilds each readable mod solid in the target layout, reduces and merges solids, shrinks and
 * repacks the textures, and returns a Package. build takes the resulting Kept cars and replaces
 * the files of cars the game already lists. For the others it also patches the global car tables,
 * the attribute vaults and the memory file before buildZdir writes the archive and index. Disc
 * supplies the stock files that both stages copy layouts from, and fitGeometry can relight and
 * refit an already built geometry file.
 */
package com.alridex.mostwanted;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds cars to the game's files and rebuilds its disc index.
 */
final class CarConverter {

    /**
     * Row kinds in a vault's NpxE table. The Vault constructor reads rows of the first kind as
     * class definitions and rows of the second as node entries, and cloneNode writes new nodes
     * with the second.
     */
    private static final int CLASS_ROW = 1586957500;
    private static final int COLL_ROW = -1911476553;
    /**
     * Type numbers of added cars start here. patchGlobal gives the i-th added car FIRST_ADDON_TYPE
     * + i, after a blank record holding STOCK_TYPES, and build writes the count plus this value to
     * car_types.txt. Two added cars therefore get 85 and 86, and the file holds 87.
     */
    static final int FIRST_ADDON_TYPE = 85;
    /**
     * Offset of the make byte inside a frontend node's layout block; Vault.setMake reads and
     * writes it there.
     */
    private static final int MAKE_OFFSET = 64;
    /**
     * build fails as UNSUPPORTED when more add-ons than this are given.
     */
    static final int MAX_ADDONS = 150;
    /**
     * Byte budget of 12 MiB to which reduceLods holds the estimated geometry of all solids;
     * fitGeometry starts a rebuild when the file is 64 KiB over this.
     */
    private static final long MAX_GEOMETRY = 12582912L;
    /**
     * Per-group caps that convertSolid uses when splitting groups. The index cap is a multiple of
     * three, so a group always holds whole triangles. Both caps stay below 65536, so group-local
     * vertex numbers fit the 16-bit indices.
     */
    private static final int MAX_GROUP_INDICES = 65532;
    private static final int MAX_GROUP_VERTICES = 65520;
    /**
     * reduceLods thins any solid with more vertices than this, and fitMerge must bring two solids
     * under it before merging them.
     */
    private static final int MAX_SOLID_VERTICES = 60000;
    static final int MAX_TEXTURES_KB = 1536;
    /**
     * Number of car records in the stock table. carNames reads exactly this many, and patchGlobal
     * writes it into the blank record that precedes the added ones.
     */
    static final int STOCK_TYPES = 84;
    static final String TEMPLATE_PARTS = "";
    /**
     * Byte stride of a built vertex: the position at 0, the 8 bytes that convertSolid moves from
     * source offset 28 at 12, and 12 bytes from source offset 12 at 20.
     */
    private static final int VERTEX = 32;
    /**
     * Width of one measureWheels bin along x. A body 4.5 units long gives (int)(4.5 / 0.02) + 2 =
     * 227 bins.
     */
    private static final double WHEEL_BIN = 0.02;

    /** Make names by index. */
    private static final String[] MAKES = {
            "", "", "FORD", "SUBARU", "PORSCHE", "AUDI", "MAZDA", "GENERAL_MOTORS", "DODGE",
            "TOYOTA", "MITSUBISHI", "MCLAREN", "MERCEDES", "NISSAN", "LOTUS", "LAMBORGHINI",
            "RENAULT", "LEXUS", "PONTIAC", "CHEVROLET", "VAUXHALL", "ASTONMARTIN", "VOLKSWAGEN",
            "FIAT", "CADILLAC", "CORVETTE",
    };
    /**
     * Matched against lower-cased paths with forward slashes. It accepts a geometry.bin or
     * textures.bin inside any folder, cartypeinfo bins, .nfsms scripts, .end string files and
     * secondary logo DDS files, at any depth.
     */
    private static final Pattern WANTED = Pattern.compile(
            "(.*/)?([^/]+/(geometry|textures)\\.bin|cartypeinfo[^/]*\\.bin|[^/]*\\.nfsms|[^/]*\\.end"
            + "|secondary_logo_[^/]*\\.dds)");
    /**
     * Shader hashes whose groups get the 0x100 group flag set by reflective; MATTE lists the
     * shaders whose groups get it cleared.
     */
    private static final Set<Integer> REFLECTIVE = new HashSet<>(Arrays.asList(
            55574, 44062072, 48093913, 49182689, 96221756, 267251264, 302289489, 315180348,
            532489080, 536396585, 577871785, 778428519, 866282678, 1054280771, 1192893898, 1419025149,
            1914371548, -1506504989, -1256506673, -1250248306, -698085889, -690616310, -678062122,
            -590342558, -257672345, -49272174, 2020883617));
    private static final Set<Integer> MATTE = new HashSet<>(Arrays.asList(
            663219627, 1284884216, 1388268596, 1469703691, 17610314));
    /**
     * Share of the finest level's triangles kept by a level one, two, and three or more letters
     * coarser. The shares sum to 1.175, so reduceLods gives the finest levels 12582912 / 1.175,
     * about 10.7 million bytes.
     */
    private static final double[] LOD_SHARE = {1.00, 0.12, 0.04, 0.015};
    /**
     * Splits an attachment solid's name into a prefix ending in an underscore, KITnn or STYLEnn,
     * and the LOD letter. In mergeAttachments, "X_KIT01_ATTACHMENT2_B" gives the body
     * "X_KIT01_BODY_B".
     */
    private static final Pattern ATTACHMENT = Pattern.compile(
            "(.*_)(KIT\\d\\d|STYLE\\d\\d)_ATTACHMENT\\d_([A-E])");
    /**
     * Solid names that measureWheels leaves out of the body triangles, even when they are base
     * solids.
     */
    private static final Pattern NOT_BODY = Pattern.compile(
            ".*(TIRE|BRAKE|WINDOW|INTERIOR|DRIVER|DAMAGE|DECAL|MIRROR|SPOILER|HOOD|GLASS|LIGHT).*");
    /**
     * The first DXTn tag in a texture record's tail names its format.
     */
    private static final Pattern DXT = Pattern.compile("DXT\\d");
    /** Finds type names in a vault's bin. */
    private static final Pattern TYPE_NAME = Pattern.compile("\\w+(?:::\\w+)+");
    /** Member offsets by name, for setValue. */
    private static final Map<String, Integer> MEMBERS = new HashMap<>();

    static {
        // Parallel arrays mapping each member name to its byte offset within a struct value: X, Y,
        // Z and W sit at 0, 4, 8 and 12, and Collection at 4. setValue adds this offset to the
        // field's address.
        String[] names = {"Front", "Rear", "X", "Y", "Z", "W", "", "DegPerSec", "MaxG", "Class", "Collection"};
        int[] ids = {0, 4, 0, 4, 8, 12, 0, 4, 8, 0, 4};
        for (int i = 0; i < names.length; i++) {
            MEMBERS.put(names[i], ids[i]);
        }
    }

    /**
     * A field spec with an optional index. In applyScript, "TireOffsets[2]" gives the name
     * TireOffsets and index 2, and a plain name gives index 0.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)(?:\\[(\\d+)\\])?");
    /**
     * Applied with lookingAt, so a part name beginning KIT01 through KIT99 matches and one
     * beginning KIT00 does not.
     */
    private static final Pattern EXTRA_PART = Pattern.compile("KIT(?!00)\\d\\d");

    /**
     * Group 2 is the car folder inside a car, cars or car_replace folder, so
     * "mod/cars/abc/geometry.bin" gives "abc".
     */
    private static final Pattern GEO_NAME = Pattern.compile(
            "(.*/)?cars?(?:_replace)?/([^/]+)/geometry\\.bin", Pattern.CASE_INSENSITIVE);
    /**
     * Fallback pattern whose group 2 is whatever folder holds a geometry.bin.
     */
    private static final Pattern LOOSE_GEO = Pattern.compile(
            "(.*/)?([^/]+)/geometry\\.bin", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is everything up to and including the folder above binary/; carFiles uses it as the
     * car's root.
     */
    private static final Pattern BINARY_ROOT = Pattern.compile("(.*/)binary/.*", Pattern.CASE_INSENSITIVE);

    /**
     * Tries the name as given, then with spaces removed, then with spaces turned into underscores.
     * A make given as two words thus finds an entry written joined or with an underscore. Returns
     * -1 when nothing matches.
     */
    private static int makeIndex(String make) {
        List<String> list = Arrays.asList(MAKES);
        int index = list.indexOf(make);
        if (index < 0) index = list.indexOf(make.replace(" ", ""));
        if (index < 0) index = list.indexOf(make.replace(' ', '_'));
        return index;
    }

    /** Whether a path names a file the converter reads; uninstall files are skipped. */
    static boolean wanted(String archive) {
        // Backslashes become slashes and case is folded before matching. A leaf name containing
        // "uninstall" is rejected even when the pattern matches.
        String path = archive.replace('\\', '/').toLowerCase(Locale.ROOT);
        return WANTED.matcher(path).matches() && !path.substring(path.lastIndexOf('/') + 1).contains("uninstall");
    }

    /**
     * Little-endian signed 32-bit read. Each byte is masked so its sign extension does not leak
     * into the higher bits.
     */
    private static int i32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /**
     * Little-endian unsigned 16-bit read, giving 0 to 65535.
     */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static float f32(byte[] b, int off) {
        return Float.intBitsToFloat(i32(b, off));
    }

    /**
     * Little-endian write of the low 32 bits. put16 below keeps only the low 16 bits, so 70000 is
     * stored as 4464.
     */
    private static void put32(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >> 8);
        b[off + 2] = (byte) (value >> 16);
        b[off + 3] = (byte) (value >> 24);
    }

    private static void put16(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >> 8);
    }

    private static void putF(byte[] b, int off, float value) {
        put32(b, off, Float.floatToRawIntBits(value));
    }

    /**
     * Packs the values as consecutive little-endian words of four bytes, so ints(1, 2) is 01 00 00
     * 00 02 00 00 00.
     */
    private static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) put32(out, i * 4, values[i]);
        return out;
    }

    /**
     * One byte per character in ISO-8859-1, the encoding over which every name, hash and key here
     * is computed.
     */
    private static byte[] latin(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String latin(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    /**
     * Stops at the first NUL or at end, whichever comes first, so a name field without a
     * terminator is read up to its limit.
     */
    private static String text(byte[] b, int off, int end) {
        int stop = off;
        while (stop < end && b[stop] != 0) stop++;
        return latin(b, off, stop - off);
    }

    /**
     * A negative length yields an empty array, which lets callers pass a padding difference that
     * may fall below zero.
     */
    private static byte[] fill(int len, int value) {
        byte[] out = new byte[Math.max(0, len)];
        if (value != 0) Arrays.fill(out, (byte) value);
        return out;
    }

    /**
     * Only the end is clamped to the array, so a range running past the data is cut short; a start
     * past the end still throws.
     */
    private static byte[] sub(byte[] data, int start, int end) {
        return Arrays.copyOfRange(data, start, Math.min(end, data.length));
    }

    /**
     * Naive forward search starting at from; returns -1 when the needle is absent. rfind scans
     * backwards from the last possible start.
     */
    private static int find(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static int rfind(byte[] hay, byte[] needle) {
        outer:
        for (int i = hay.length - needle.length; i >= 0; i--) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] cat(byte[]... parts) {
        Buf buf = new Buf();
        for (byte[] part : parts) buf.add(part);
        return buf.bytes();
    }

    /** Multiply-by-33 string hash seeded with -1, over the Latin-1 bytes. */
    static int bhash(String s) {
        // Starts at -1 and, for each byte, multiplies by 33 and adds the unsigned byte, wrapping
        // at 32 bits; "A" gives -1*33 + 65 = 32. It keys file names in the disc index, solid and
        // texture hashes, and car slots.
        int h = -1;
        for (byte b : latin(s)) h = h * 33 + (b & 0xff);
        return h;
    }

    /**
     * One round of three-word mixing. Each step subtracts the other two words and XORs in a
     * shifted copy of the third, and right shifts are unsigned so sign bits do not spread.
     */
    private static int[] mix(int a, int b, int c) {
        a = (a - b - c) ^ (c >>> 13);
        b = (b - c - a) ^ (a << 8);
        c = (c - a - b) ^ (b >>> 13);
        a = (a - b - c) ^ (c >>> 12);
        b = (b - c - a) ^ (a << 16);
        c = (c - a - b) ^ (b >>> 5);
        a = (a - b - c) ^ (c >>> 3);
        b = (b - c - a) ^ (a << 10);
        c = (c - a - b) ^ (b >>> 15);
        return new int[]{a, b, c};
    }

    /** 32-bit attribute key: mixes 12-byte blocks, then the tail, and returns the third word. */
    static int attribKey(String s) {
        // The key is computed over the Latin-1 bytes. The length is added to c before the tail, so
        // tail bytes 8 to 10 go into c from bit 8 up, bytes 4 to 7 into b, and bytes 0 to 3 into
        // a. An 8-byte name such as "pvehicle" skips the block loop, adds 8 to c and puts its two
        // halves into a and b before the final mix.
        byte[] k = latin(s);
        int remaining = k.length;
        int a;
        int b;
        int c;
        a = b = -1640531527;
        c = -1412567296;
        int offset = 0;
        while (remaining >= 12) {
            a += i32(k, offset);
            b += i32(k, offset + 4);
            c += i32(k, offset + 8);
            int[] r = mix(a, b, c);
            a = r[0];
            b = r[1];
            c = r[2];
            remaining -= 12;
            offset += 12;
        }
        c += k.length;
        for (int i = remaining - 1; i >= 0; i--) {
            int value = k[offset + i] & 0xff;
            if (i >= 8) c += value << ((i - 7) * 8);
            else if (i >= 4) b += value << ((i - 4) * 8);
            else a += value << (i * 8);
        }
        return mix(a, b, c)[2];
    }

    /** 64-bit string key: mixes 24-byte blocks, then the tail, and returns the third word. */
    static long stringKey64(String s) {
        // The 64-bit form of attribKey. It works on 24-byte blocks of three 64-bit words, adds the
        // length to c, and puts tail bytes 16 to 22 into c from bit 8, bytes 8 to 15 into b and
        // bytes 0 to 7 into a before one more mix. setModel stores the result as two 32-bit words.
        byte[] k = latin(s);
        int remaining = k.length;
        long a;
        long b;
        long c;
        a = b = -6066930339431697596L;
        c = -7046029254386353133L;
        int offset = 0;
        while (remaining >= 24) {
            a += i64(k, offset);
            b += i64(k, offset + 8);
            c += i64(k, offset + 16);
            long[] r = mix64(a, b, c);
            a = r[0];
            b = r[1];
            c = r[2];
            remaining -= 24;
            offset += 24;
        }
        c += k.length;
        for (int i = remaining - 1; i >= 0; i--) {
            long value = k[offset + i] & 0xffL;
            if (i >= 16) c += value << ((i - 15) * 8);
            else if (i >= 8) b += value << ((i - 8) * 8);
            else a += value << (i * 8);
        }
        return mix64(a, b, c)[2];
    }

    /**
     * Little-endian 64-bit read built from two 32-bit reads; the low word is masked so its sign
     * does not fill the high half.
     */
    private static long i64(byte[] b, int off) {
        return (i32(b, off) & 0xffffffffL) | ((long) i32(b, off + 4) << 32);
    }

    /**
     * Twelve subtract-and-XOR steps over three 64-bit words, with unsigned right shifts so sign
     * bits do not spread.
     */
    private static long[] mix64(long a, long b, long c) {
        a -= b; a -= c; a ^= (c >>> 43);
        b -= c; b -= a; b ^= (a << 9);
        c -= a; c -= b; c ^= (b >>> 8);
        a -= b; a -= c; a ^= (c >>> 38);
        b -= c; b -= a; b ^= (a << 23);
        c -= a; c -= b; c ^= (b >>> 5);
        a -= b; a -= c; a ^= (c >>> 35);
        b -= c; b -= a; b ^= (a << 49);
        c -= a; c -= b; c ^= (b >>> 11);
        a -= b; a -= c; a ^= (c >>> 12);
        b -= c; b -= a; b ^= (a << 18);
        c -= a; c -= b; c ^= (b >>> 22);
        return new long[]{a, b, c};
    }

    static byte[] jdlzDecode(byte[] data) {
        // Layout read here: the magic at 0, the output size at 8, and the whole stream size
        // including the 18-byte header at 12. Two flag bytes at 16 and 17 come before the first
        // token.
        if (!isJdlz(data, 0)) throw new IllegalArgumentException("no JDLZ header");
        int usize = i32(data, 8);
        int csize = i32(data, 12);
        // A two-byte back-reference yields at most 4098 bytes, which caps the size a stream can decode to.
        if (usize < 0 || usize > (long) csize * 2049) throw new IllegalArgumentException("JDLZ size out of range");
        byte[] out = new byte[usize];
        // Each flag byte is ORed with 0x100 as a sentinel. After eight right shifts only that bit
        // is left, flag equals 1, and the next input byte is loaded as the following flag byte.
        int flag = (data[16] & 0xff) | 0x100;
        int flag2 = (data[17] & 0xff) | 0x100;
        int i = 18;
        int p = 0;
        // rem counts the input bytes still to consume and must reach exactly zero. A flag reload
        // can step it past zero, and that case is rejected.
        int rem = csize - 18;
        while (rem != 0) {
            if (rem < 0) throw new IllegalArgumentException("JDLZ input does not end where its size says");
            // A set bit in the first flag stream means a two-byte back-reference; a clear bit
            // means one literal byte.
            if ((flag & 1) != 0) {
                int length;
                int dist;
                if (i + 1 >= data.length) throw new IllegalArgumentException("JDLZ input shorter than its size");
                // The second flag stream picks the form and advances only on back-references.
                // Short form: a distance of 1 to 16 from the low nibble of byte 0, and a length of
                // 3 to 4098 from its high nibble and byte 1. Bytes 0x14 0x29 decode as length
                // 0x129 + 3 = 300 at distance 5.
                if ((flag2 & 1) != 0) {
                    length = ((data[i + 1] & 0xff) | ((data[i] & 0xf0) << 4)) + 3;
                    dist = (data[i] & 0xf) + 1;
                } else {
                    // Long form: a length of 3 to 34 from the low five bits of byte 0, and a
                    // distance of 17 to 2064 from its top three bits and byte 1. Bytes 0x27 0xE3
                    // decode as length 10 at distance 0x1E3 + 17 = 500.
                    length = (data[i] & 0x1f) + 3;
                    dist = ((data[i + 1] & 0xff) | ((data[i] & 0xe0) << 3)) + 17;
                }
                if (p + length > usize) throw new IllegalArgumentException("JDLZ output past its size");
                if (dist > p) throw new IllegalArgumentException("JDLZ back-reference before start of output");
                // Copies byte by byte, so a length larger than the distance repeats the last dist
                // bytes over and over.
                for (int j = 0; j < length; j++) {
                    out[p + j] = out[p + j - dist];
                }
                i += 2;
                rem -= 2;
                flag2 >>= 1;
                p += length;
            } else {
                // A literal past the declared size still consumes its input byte but writes
                // nothing.
                if (p < usize) {
                    if (i >= data.length) throw new IllegalArgumentException("JDLZ input shorter than its size");
                    out[p++] = data[i++];
                }
                rem -= 1;
            }
            flag >>= 1;
            // Both flag streams are checked after every token in the same order, first then
            // second, and jdlzEncode reserves its flag bytes in that order too. Past the end of
            // the input a zero byte is used, and the rem check then catches the overrun.
            if (flag == 1) {
                flag = (i < data.length ? data[i] & 0xff : 0) | 0x100;
                i++;
                rem -= 1;
            }
            if (flag2 == 1) {
                flag2 = (i < data.length ? data[i] & 0xff : 0) | 0x100;
                i++;
                rem -= 1;
            }
        }
        // The output must fill exactly the declared size; a short stream is rejected rather than
        // returned padded.
        if (p != usize) throw new IllegalArgumentException("JDLZ output short of its size");
        return out;
    }

    private static boolean isJdlz(byte[] data, int offset) {
        // Requires room for the whole 18-byte header, not just the 4-byte magic.
        return offset + 18 <= data.length && data[offset] == 'J' && data[offset + 1] == 'D'
                && data[offset + 2] == 'L' && data[offset + 3] == 'Z';
    }

    static byte[] jdlzEncode(byte[] src) {
        // The buffer starts at half the input size, at least 256 bytes, and grows as needed.
        Buf out = new Buf(new byte[Math.max(256, src.length / 2)], 0);
        // Header: the magic, two fixed bytes and two zero bytes, then the output size at 8. The
        // zero at 12 is overwritten with the stream size once encoding ends.
        out.add(new byte[]{'J', 'D', 'L', 'Z', 0x02, 0x10, 0, 0});
        out.add(ints(src.length, 0));
        int n = src.length;
        // head maps an 18-bit hash of three bytes to the latest position with that hash. prev
        // links each position to the previous one with the same hash, forming the chains searched
        // below.
        int[] head = new int[1 << 18];
        int[] prev = new int[n];
        Arrays.fill(head, -1);

        // Each flag stream reserves an output byte once its previous byte has used all eight bits,
        // remembers where, and fills it in when the next byte is reserved or at the end. Starting
        // both counters at 8 reserves the bytes at 16 and 17 first, where the decoder looks for
        // them.
        int flagPos1 = -1;
        int flagBit1 = 8;
        int flagPos2 = -1;
        int flagBit2 = 8;
        int flags1 = 0;
        int flags2 = 0;
        int p = 0;

        // Each token is one literal or one back-reference. Every token uses a bit of the first
        // flag stream; only back-references use a bit of the second.
        while (p < n) {
            if (flagBit1 == 8) {
                if (flagPos1 >= 0) out.a[flagPos1] = (byte) flags1;
                flagPos1 = out.n;
                out.zeros(1);
                flagBit1 = 0;
                flags1 = 0;
            }
            if (flagBit2 == 8) {
                if (flagPos2 >= 0) out.a[flagPos2] = (byte) flags2;
                flagPos2 = out.n;
                out.zeros(1);
                flagBit2 = 0;
                flags2 = 0;
            }
            int bestLen = 0;
            int bestDist = 0;
            // With fewer than three bytes left no match can form, so these bytes are written as
            // literals.
            if (p + 3 <= n) {
                int key = tri(src, p);
                int candidate = head[key];
                int tries = 0;
                int dist = p - candidate;
                // Walk the hash chain: at most 16 full 3-byte matches, no further back than 2064 bytes.
                while (candidate >= 0 && tries < 16 && dist <= 2064) {
                    // Hashes can collide, so the three bytes are compared before the match is
                    // extended; tries counts only real matches.
                    if (src[candidate] == src[p]
                            && src[candidate + 1] == src[p + 1]
                            && src[candidate + 2] == src[p + 2]) {
                        tries += 1;
                        // Distances up to 16 can use the short form, with lengths up to 4098;
                        // longer distances use the long form, capped at 34. Reaching the cap ends
                        // the search early.
                        int cap = Math.min(n - p, dist <= 16 ? 4098 : 34);
                        int k = 3;
                        while (k < cap && src[candidate + k] == src[p + k]) k += 1;
                        if (k > bestLen) {
                            bestLen = k;
                            bestDist = dist;
                            if (k == cap) break;
                        }
                    }
                    candidate = prev[candidate];
                    dist = p - candidate;
                }
                // p joins its chain only after the search, so it is never matched against itself.
                prev[p] = head[key];
                head[key] = p;
            }
            if (bestLen >= 3) {
                flags1 |= 1 << flagBit1;
                // Short form: the distance less one goes in the low nibble of byte 0, bits 8 to 11
                // of length-3 in its high nibble, and the low 8 bits in byte 1. Length 300 at
                // distance 5 gives 0x14 0x29, which jdlzDecode turns back into 300 and 5.
                if (bestDist <= 16) {
                    flags2 |= 1 << flagBit2;
                    int lengthCode = bestLen - 3;
                    bestDist -= 1;
                    out.add(new byte[]{(byte) ((lengthCode >> 4) & 0xf0 | bestDist), (byte) lengthCode});
                } else {
                    // Long form: distance-17 is split into bits 8 to 10 at the top of byte 0 and
                    // its low byte in byte 1, with length-3 in the low five bits of byte 0. Length
                    // 10 at distance 500 gives 0x27 0xE3.
                    bestDist -= 17;
                    out.add(new byte[]{(byte) ((bestDist >> 3) & 0xe0 | (bestLen - 3)), (byte) bestDist});
                }
                flagBit2 += 1;
                // The positions covered by the match also go into the hash chains, so later
                // matches can start inside it. Hashing stops two bytes short of the end because
                // tri reads three bytes.
                int start = p + 1;
                p += bestLen;
                int hashTo = Math.min(p, n - 2);
                for (int q = start; q < hashTo; q++) {
                    int key = tri(src, q);
                    prev[q] = head[key];
                    head[key] = q;
                }
            } else {
                out.add(src, p, 1);
                p += 1;
            }
            flagBit1 += 1;
        }
        // The last reserved flag bytes are written with their unused bits zero. The decoder never
        // reads those bits as tokens, because rem runs out first.
        if (flagPos1 >= 0) out.a[flagPos1] = (byte) flags1;
        if (flagPos2 >= 0) out.a[flagPos2] = (byte) flags2;
        // If the last token filled a flag byte, the decoder still reads a fresh flag byte
        // afterwards and counts it against rem. A zero byte is added so the stored size stays in
        // step.
        if (flagBit1 == 8) out.zeros(1);
        if (flagBit2 == 8) out.zeros(1);
        // The stream size at 12 covers the whole output including the header; jdlzDecode uses it
        // as its input budget.
        put32(out.a, 12, out.n);
        return out.bytes();
    }

    private static int tri(byte[] src, int pos) {
        // Packs three bytes into 24 bits, multiplies with wrap-around, and keeps the top 18 bits
        // through an unsigned shift by 14, which indexes head's 2^18 slots.
        int key = (src[pos] & 0xff) | ((src[pos + 1] & 0xff) << 8) | ((src[pos + 2] & 0xff) << 16);
        return (key * 0x9e3779b1) >>> 14;
    }

    private static List<int[]> chunks(byte[] d, int start, int end) {
        // Each entry is {id, payload size, payload offset}. The walk stops at the first header
        // whose size is negative or runs past end, so a truncated chunk or trailing bytes too
        // short for a header are ignored.
        List<int[]> out = new ArrayList<>();
        int p = start;
        while (p + 8 <= end) {
            int id = i32(d, p);
            int size = i32(d, p + 4);
            if (size < 0 || (long) (p + 8) + size > end) break;
            out.add(new int[]{id, size, p + 8});
            p += 8 + size;
        }
        return out;
    }

    private static List<int[]> walkAll(byte[] d, int start, int end) {
        List<int[]> out = new ArrayList<>();
        walkInto(d, start, end, out);
        return out;
    }

    private static void walkInto(byte[] d, int start, int end, List<int[]> out) {
        for (int[] chunk : chunks(d, start, end)) {
            out.add(chunk);
            // Ids with the top bit set are negative as ints and are treated as containers whose
            // payload holds further chunks. The list is in pre-order, each container before its
            // children.
            if (chunk[0] < 0) walkInto(d, chunk[2], chunk[2] + chunk[1], out);
        }
    }

    private static int[] first(byte[] d, int id) {
        // Returns the first match in pre-order, so an outer chunk with the id wins over nested
        // ones; returns null when there is none.
        for (int[] chunk : walkAll(d, 0, d.length)) if (chunk[0] == id) return chunk;
        return null;
    }

    private static int payload(byte[] d, int off, int size) {
        // Skips leading 0x11 words, which chunkAligned writes as alignment padding. It stops at
        // the chunk's end, so an all-padding payload returns that end.
        int pos = off;
        while (pos + 4 <= off + size && d[pos] == 0x11
                && d[pos + 1] == 0x11 && d[pos + 2] == 0x11 && d[pos + 3] == 0x11) pos += 4;
        return pos;
    }

    /** A car could not be added; the reason says why. */
    static final class Failure extends Exception {
        /**
         * NO_CAR when no textures file sits beside the geometry, NAME_TOO_LONG when the car name
         * does not fit the table's fields, and UNSUPPORTED for anything the converter cannot read
         * or place.
         */
        enum Reason { NO_CAR, NAME_TOO_LONG, UNSUPPORTED }
        final Reason reason;
        Failure(Reason reason, String message) { super(message); this.reason = reason; }
    }

    // An 8-byte chunk header (id, then length) followed by the payload.
    private static byte[] chunk(int id, byte[] payload) {
        byte[] chunk = new byte[8 + payload.length];
        put32(chunk, 0, id);
        put32(chunk, 4, payload.length);
        System.arraycopy(payload, 0, chunk, 8, payload.length);
        return chunk;
    }

    // Pads the payload with 0x11 bytes so that, with the chunk placed at the given offset,
    // the data after the padding starts on an alignment boundary.
    private static byte[] chunkAligned(int id, byte[] payload, int headerLen, int align) {
        // headerLen is the absolute offset at which the chunk will be written, so 8 + headerLen is
        // where its payload lands. A chunk at 100 with align 16 has its payload at 108, padded
        // with four 0x11 bytes up to 112; payload() skips those bytes when reading it back.
        int payloadOffset = align(8 + headerLen, align);
        return chunk(id, cat(fill(payloadOffset - (8 + headerLen), 0x11), payload));
    }

    // Decodes a solid block: JDLZ, RAWW, or stored as is.
    private static byte[] unpack(byte[] block, int uncompressedSize) throws Failure {
        // Only JDLZ and RAWW are decoded. The other named packings fail as UNSUPPORTED, and
        // anything else is taken as stored and cut to the expected size.
        if (isJdlz(block, 0)) return jdlzDecode(block);
        String magic = block.length >= 4 ? latin(block, 0, 4) : "";
        // A RAWW block keeps its size at 8 and its data from 16. A size running past the block
        // fails rather than reading out of range.
        if (magic.equals("RAWW")) {
            if (block.length < 16) throw new Failure(Failure.Reason.UNSUPPORTED, "a RAWW block too short");
            int uncompressed = i32(block, 8);
            if (uncompressed < 0 || 16L + uncompressed > block.length)
                throw new Failure(Failure.Reason.UNSUPPORTED, "a RAWW block's size");
            return Arrays.copyOfRange(block, 16, 16 + uncompressed);
        }
        if (magic.equals("HUFF") || magic.equals("COMP") || magic.equals("LZMA"))
            throw new Failure(Failure.Reason.UNSUPPORTED, "packed as " + magic);
        return Arrays.copyOf(block, Math.min(uncompressedSize, block.length));
    }

    private static List<byte[]> readModSolids(byte[] geometry) throws Failure {
        // Each 24-byte entry of the 0x134004 table gives the block's offset at 4, its packed size
        // at 8 and its unpacked size at 12, the same layout buildGeometry writes.
        int[] table = first(geometry, 0x134004);
        if (table == null) throw new Failure(Failure.Reason.UNSUPPORTED, "GEOMETRY.BIN has no solid table");
        List<byte[]> solids = new ArrayList<>();
        for (int position = 0; position + 24 <= table[1]; position += 24) {
            int section = table[2] + position;
            int offset = i32(geometry, section + 4);
            int compressed = i32(geometry, section + 8);
            int uncompressed = i32(geometry, section + 12);
            // Reads as many bytes as the larger of the two sizes. sub clamps the range to the end
            // of the file, and unpack trims stored blocks to the unpacked size.
            solids.add(unpack(sub(geometry, offset, Math.max(compressed, uncompressed) + offset), uncompressed));
        }
        return solids;
    }

    // Besides the usual payload start, accepts zero padding up to the next alignment
    // boundary when the rest of the chunk still splits into whole entries.
    private static int modPayload(byte[] solid, int payload, int size, int entryAlign, int entrySize) {
        // Leading 0x11 padding is handled as usual; zero padding is considered only when there is
        // none.
        int plain = payload(solid, payload, size);
        if (plain != payload) return plain;
        int end = payload + size;
        int aligned = align(payload, entryAlign);
        // Zero padding is accepted only if aligning moves the start, stays inside the chunk and
        // leaves a whole number of entries, and every skipped byte is zero. A group chunk at 0x104
        // with 12 zero bytes and a multiple of 104 bytes after 0x110 starts at 0x110.
        if (aligned == payload || aligned > end || (end - aligned) % entrySize != 0) return payload;
        for (int i = payload; i < aligned; i++)
            if (solid[i] != 0) return payload;
        return aligned;
    }

    // Sets or clears the reflective flag for listed shaders.
    private static int reflective(int shader, int flags) {
        // A listed reflective shader wins over a matte one; flags of any other shader pass through
        // unchanged.
        if (REFLECTIVE.contains(shader)) return flags | 0x100;
        if (MATTE.contains(shader)) return flags & ~0x100;
        return flags;
    }

    // Rebuilds a mod solid in the target layout, named one level letter further down,
    // with its groups split so that each vertex buffer fits 16-bit indices.
    private static Solid convertSolid(byte[] solid, String name) {
        // The texture and shader tables default to empty, so shader lookups below simply fail
        // their bounds check when a solid has none. A later chunk with the same id replaces an
        // earlier one.
        byte[] texture = new byte[0], shaderHash = new byte[0];
        byte[] info = null, groups = null, indices = null, vertices = null;
        for (int[] chunk : walkAll(solid, 0, solid.length))
            switch (chunk[0]) {
                case 0x134011 -> info = sub(solid, chunk[2], chunk[2] + chunk[1]);
                case 0x134B02 -> groups = sub(solid, modPayload(solid, chunk[2], chunk[1], 16, 104), chunk[2] + chunk[1]);
                case 0x134B03 -> indices = sub(solid, modPayload(solid, chunk[2], chunk[1], 16, 2), chunk[2] + chunk[1]);
                case 0x134B01 -> vertices = sub(solid, modPayload(solid, chunk[2], chunk[1], 128, 36), chunk[2] + chunk[1]);
                case 0x134013 -> { shaderHash = sub(solid, chunk[2], chunk[2] + chunk[1]); }
                case 0x134012 -> { texture = sub(solid, chunk[2], chunk[2] + chunk[1]); }
            }
        // A null result means convert skips this solid. This happens when the header, groups,
        // indices or vertices are missing, or the header is too short to hold a name at 0xA0.
        if (info == null || info.length < 0xA0 || groups == null || indices == null || vertices == null) return null;
        String solidName = text(info, 0xA0, info.length);
        int suffix = solidName.indexOf('_');
        // The solid takes a new name when its stored hash at 16 matches not the stored name but
        // the name with its first part replaced by this car's name. "OTHER_BODY_A", carrying the
        // hash of "MYCAR_BODY_A", becomes "MYCAR_BODY_A".
        if (suffix > 0 && i32(info, 16) != bhash(solidName) && i32(info, 16) == bhash(name + solidName.substring(suffix)))
            solidName = name + solidName.substring(suffix);
        // The name must end in an underscore and a level letter from A to D; otherwise the solid
        // is skipped.
        int level = solidName.isEmpty() ? -1 : "ABCD".indexOf(solidName.charAt(solidName.length() - 1));
        if (level < 0 || solidName.length() < 2 || solidName.charAt(solidName.length() - 2) != '_') return null;

        Solid out = new Solid();
        // Every level moves one letter down, so "MYCAR_BODY_A" becomes "MYCAR_BODY_B" and D
        // becomes E. The hash follows the new name.
        out.name = solidName.substring(0, solidName.length() - 1) + "BCDE".charAt(level);
        out.hash = bhash(out.name);

        // The source index buffer holds 16-bit vertex numbers into one shared buffer of 36-byte
        // vertices. Each target group gets its own vertex buffer and renumbered indices instead.
        int totalIndices = indices.length / 2;
        Buf newGroups = new Buf(), newIndices = new Buf();
        int indexTotal = 0, vertexTotal = 0, flags = 0;
        // Source group records are 104 bytes. The flags come from offset 56 (17 bits), the shader
        // index from byte 29 and the texture index from byte 24.
        for (int struct = 0; struct < groups.length / 104; struct++) {
            int groupFlags = i32(groups, struct * 104 + 56) & 0x1FFFF;
            int shaderId = groups[struct * 104 + 29] & 0xFF;
            /**
             * When the shader index has an entry in the shader table, the hash at entry*8 decides
             * the reflective flag.
             */
            if ((shaderId * 8 + 4) <= shaderHash.length)
                groupFlags = reflective(i32(shaderHash, shaderId * 8), groupFlags);

            int firstVert = i32(groups, struct * 104 + 64), firstIndex = i32(groups, struct * 104 + 68);
            /**
             * The word at 64 times three, added to the start index at 68, bounds this group's
             * indices, clamped to the buffer's length.
             */
            int end = Math.min(firstIndex + firstVert * 3, totalIndices);
            int i = firstIndex;
            // Every source group yields at least one group, even an empty one.
            do {
                // Each pass of this loop makes one target group. Vertices are renumbered from 0 in
                // first-use order, and a source vertex used twice is copied once.
                Map<Integer, Integer> remap = new HashMap<>();
                int chunkIndices = 0;
                Buf chunkData = new Buf();
                while (i + 3 <= end) {
                    // A triangle that could push the group past either cap starts a new group. The
                    // vertex check assumes all three corners may be new.
                    if (chunkIndices + 3 > MAX_GROUP_INDICES || remap.size() + 3 > MAX_GROUP_VERTICES) break;
                    for (int k = 0; k < 3; k++) {
                        int oldVert = u16(indices, (i + k) * 2);
                        Integer newVert = remap.get(oldVert);
                        if (newVert == null) {
                            newVert = remap.size();
                            remap.put(oldVert, newVert);
                            int vertex = oldVert * 36;
                            // Reorders the 36-byte source vertex into the 32-byte layout: bytes 0
                            // to 12, then 28 to 36, then 12 to 24. Bytes 24 to 28 are dropped.
                            chunkData.add(vertices, vertex, 12).add(vertices, vertex + 28, 8).add(vertices, vertex + 12, 12);
                        }
                        byte[] buffer = new byte[2];
                        put16(buffer, 0, newVert);
                        newIndices.add(buffer);
                        chunkIndices++;
                    }
                    i += 3;
                }
                // The target group record is 96 bytes: source bytes 0 to 12 and 12 to 24 at 0 and
                // 16, the index count at 32, 3 at 34, the texture index at 36, flags at 40, the
                // first index within the solid at 44 and the shader index at 64. Every other
                // reader in this class uses these same offsets.
                byte[] table = new byte[96];
                System.arraycopy(groups, struct * 104, table, 0, 12);
                System.arraycopy(groups, struct * 104 + 12, table, 16, 12);
                put16(table, 32, chunkIndices);
                put16(table, 34, 3);
                put32(table, 36, groups[struct * 104 + 24] & 0xFF);
                put32(table, 40, groupFlags);
                put32(table, 44, indexTotal);
                put32(table, 64, shaderId);
                newGroups.add(table);
                out.vb.add(chunkData.bytes());
                indexTotal += chunkIndices;
                vertexTotal += remap.size();
                out.ngroups++;
            } while (i + 3 <= end);
            flags |= groupFlags;
        }
        // The index buffer is padded to a multiple of four bytes when the index count is odd; the
        // merge, cluster and collapse paths pad the same way.
        if ((indexTotal & 1) != 0) newIndices.zeros(2);
        out.groups = newGroups.bytes();
        out.ib = newIndices.bytes();
        // Only 16 bits of flags fit the mesh header that buildSolid writes.
        out.flags = flags & 0xFFFF;
        out.verts = vertexTotal;
        out.tex = texture;
        out.sha = shaderHash;
        out.tris = indexTotal / 3;

        // The header keeps the source's first 0xA0 bytes; 0x0C is set, and the name hash at 0x10
        // and the triangle count at 0x14 are rewritten.
        byte[] head = Arrays.copyOf(info, 0xA0);
        put32(head, 0x0C, 0x400016);
        put32(head, 0x10, out.hash);
        put32(head, 0x14, out.tris);
        // The bounding box holds its minimum at 0x20 and its maximum at 0x30. The radius is half
        // its diagonal, at least 0.001. A 2 by 1 by 4 box gives a radius of sqrt(21)/2, about
        // 2.29, and 1000 triangles then store about 436.4 at 0x9C.
        double span = 0;
        for (int axis = 0; axis < 3; axis++) {
            double side = (double) f32(head, 0x30 + axis * 4) - f32(head, 0x20 + axis * 4);
            span += side * side;
        }
        double radius = Math.max(0.001, Math.sqrt(span) / 2);
        putF(head, 0x98, (float) radius);
        putF(head, 0x9C, (float) (out.tris / radius));
        // The name follows at 0xA0, NUL-terminated and zero-padded to a multiple of four. A
        // 4-character name takes 5 bytes plus 3 of padding.
        out.head = cat(head, latin(out.name + "\0"), fill(align(out.name.length() + 1, 4) - (out.name.length() + 1), 0));
        return out;
    }

    private static long solidBytes(Solid solid) {
        // An estimate, not the written size: the index bytes plus each vertex buffer, with 128
        // bytes allowed per buffer for its header and alignment.
        long bytes = solid.ib.length;
        for (byte[] buffer : solid.vb) bytes += 128 + buffer.length;
        return bytes;
    }

    private static long totalBytes(List<Solid> solids) {
        long bytes = 0;
        for (Solid solid : solids) bytes += solidBytes(solid);
        return bytes;
    }

    // The highest per-solid triangle count whose estimated size stays within the budget.
    private static int triangleCap(List<Solid> solids, long budget) {
        // Binary search for the largest target at which the solids fit the budget, each counted at
        // min(tris, target)/tris of its bytes; the lower bound 1 is returned even if nothing fits.
        // For solids of 1000 triangles and 40000 bytes and of 200 triangles and 8000 bytes, with a
        // budget of 30000, target 550 gives 22000 + 8000 and is the answer.
        int high = 1;
        for (Solid solid : solids) high = Math.max(high, solid.tris);
        int low = 1;
        while (low < high) {
            int target = (low + high + 1) >>> 1;
            long bytes = 0;
            for (Solid solid : solids) bytes += Math.min(solid.tris, target) * solidBytes(solid) / Math.max(solid.tris, 1);
            if (bytes <= budget) low = target;
            else high = target - 1;
        }
        return low;
    }

    // Shrinks the geometry to its budget: first each part's finest level, then the
    // coarser levels as shares of it, then the finest levels again if still too large.
    private static void reduceLods(List<Solid> solids, Consumer<String> log) {
        // The finest level of each part (the name without its last letter) is the solid whose name
        // sorts first, so a part with B, C and D levels has B as its finest.
        Map<String, Solid> finest = new HashMap<>();
        for (Solid solid : solids) {
            String part = solid.name.substring(0, solid.name.length() - 1);
            Solid known = finest.get(part);
            if (known != null && solid.name.compareTo(known.name) >= 0) continue;
            finest.put(part, solid);
        }
        long before = totalBytes(solids);
        // A solid over the vertex cap is cut in triangles by the same ratio: 90000 vertices and
        // 30000 triangles give a target of 20000. Only finest levels are reduced by edge collapse
        // alone.
        for (Solid solid : solids)
            if (solid.verts > MAX_SOLID_VERTICES)
                reduceSolid(solid, (int) ((double) solid.tris * MAX_SOLID_VERTICES / solid.verts),
                        solid == finest.get(solid.name.substring(0, solid.name.length() - 1)));
        double shares = 0;
        for (double share : LOD_SHARE) shares += share;
        List<String> parts = new ArrayList<>(finest.keySet());
        Collections.sort(parts);
        List<Solid> finestLevels = new ArrayList<>();
        for (String part : parts) finestLevels.add(finest.get(part));
        // Budget for the finest levels alone, chosen so that adding the coarser shares of
        // LOD_SHARE fills MAX_GEOMETRY. Up to four capping passes follow.
        long finestBudget = (long) (MAX_GEOMETRY / shares);
        for (int pass = 0; pass < 4 && totalBytes(finestLevels) > finestBudget; pass++) {
            int cap = triangleCap(finestLevels, finestBudget);
            for (Solid solid : finestLevels) reduceSolid(solid, cap, true);
        }
        // The coarser levels are then sized from their finest level. A D level two letters below a
        // B level of 10000 triangles is cut toward 10000 * 0.04 = 400.
        for (Solid solid : solids) {
            Solid top = finest.get(solid.name.substring(0, solid.name.length() - 1));
            int steps = solid.name.charAt(solid.name.length() - 1) - top.name.charAt(top.name.length() - 1);
            if (steps > 0)
                reduceSolid(solid, (int) (top.tris * LOD_SHARE[Math.min(steps, LOD_SHARE.length - 1)]), false);
        }
        // If the total is still over, the finest levels are capped again with a budget smaller by
        // the overrun, again for at most four passes.
        for (int pass = 0; pass < 4 && totalBytes(solids) > MAX_GEOMETRY; pass++) {
            int cap = triangleCap(finestLevels, totalBytes(finestLevels) - (totalBytes(solids) - MAX_GEOMETRY));
            for (Solid solid : finestLevels) reduceSolid(solid, cap, true);
        }
        log.accept("geometry: " + before / 1024L + " KB, to " + totalBytes(solids) / 1024L + " KB");
    }

    // Folds attachment solids into their bodies; style attachments are dropped.
    private static boolean mergeAttachments(List<Solid> solids, Consumer<String> log) {
        // Attachments are handled in name order, so the result does not depend on list order.
        // byName starts with every name and gains the bodies made by renaming.
        List<Solid> sorted = new ArrayList<>(solids);
        sorted.sort(Comparator.comparing(solid -> solid.name));
        Map<String, Solid> byName = new HashMap<>();
        for (Solid solid : solids) byName.put(solid.name, solid);
        int merged = 0, dropped = 0;
        for (Solid solid : sorted) {
            Matcher match = ATTACHMENT.matcher(solid.name);
            if (!match.matches()) continue;
            // STYLE attachments are removed without being merged and are counted as left out.
            if (match.group(2).startsWith("STYLE")) {
                solids.remove(solid);
                dropped++;
                continue;
            }
            String body = match.group(1) + match.group(2) + "_BODY_" + match.group(3);
            Solid owner = byName.get(body);
            // With no matching body, the attachment is renamed to become that body, and later
            // attachments of the same kit merge into it.
            if (owner == null) {
                renameSolid(solid, body);
                byName.put(body, solid);
            } else if (mergeSolid(owner, solid) || fitMerge(owner, solid)) {
                solids.remove(solid);
            } else continue;
            merged++;
        }
        if (merged + dropped > 0)
            log.accept("geometry: " + merged + " attachments into bodies, " + dropped + " left out");
        return merged + dropped > 0;
    }

    // Reduces both solids until their vertices fit together, then merges them.
    private static boolean fitMerge(Solid target, Solid addition) {
        // Each attempt scales both solids by the same fraction of their triangles; 50000 and 30000
        // vertices give 60000 / 80000 = 0.75. After four attempts, one last merge is tried
        // whatever the count.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (target.verts + addition.verts <= MAX_SOLID_VERTICES && mergeSolid(target, addition)) return true;
            double fit = (double) MAX_SOLID_VERTICES / Math.max(target.verts + addition.verts, 1);
            reduceSolid(target, (int) (target.tris * fit), true);
            reduceSolid(addition, (int) (addition.tris * fit), true);
        }
        return mergeSolid(target, addition);
    }

    private static void renameSolid(Solid solid, String name) {
        // The header is cut back to 0xA0 before the new name is appended, so the old name and its
        // padding are dropped; the hash at 0x10 follows the new name.
        solid.name = name;
        solid.hash = bhash(name);
        solid.head = cat(Arrays.copyOf(solid.head, 0xA0), latin(name + "\0"),
                fill(align(name.length() + 1, 4) - (name.length() + 1), 0));
        put32(solid.head, 0x10, solid.hash);
    }

    // Index of an 8-byte entry in the table, appended when not yet present.
    private static int tableEntry(Buf table, byte[] texture, int src) {
        // Linear search over 8-byte entries, comparing both words. A new entry's index is the
        // table's new count less one.
        for (int offset = 0; offset + 8 <= table.n; offset += 8)
            if (i32(table.a, offset) == i32(texture, src)
                    && i32(table.a, offset + 4) == i32(texture, src + 4))
                return offset / 8;
        table.add(texture, src, 8);
        return table.n / 8 - 1;
    }

    private static int indexCount(Solid solid) {
        // Sums the 16-bit index counts at offset 32 of each 96-byte group record.
        int count = 0;
        for (int struct = 0; struct < solid.ngroups; struct++)
            count += u16(solid.groups, struct * 96 + 32);
        return count;
    }

    private static boolean mergeSolid(Solid dst, Solid src) {
        // Both tables are built in fresh buffers, and dst is not touched until every limit passes,
        // so a false return leaves both solids unchanged.
        Buf texture = new Buf(), shaderHash = new Buf();
        texture.add(dst.tex);
        shaderHash.add(dst.sha);

        // Maps each source texture and shader entry to its index in the combined tables, adding
        // only the entries dst does not already hold.
        int[] textureMap = new int[src.tex.length / 8];
        for (int i = 0; i < textureMap.length; i++) textureMap[i] = tableEntry(texture, src.tex, i * 8);
        int[] shaderMap = new int[src.sha.length / 8];
        for (int i = 0; i < shaderMap.length; i++) shaderMap[i] = tableEntry(shaderHash, src.sha, i * 8);

        // Limits: the vertex count must fit 16 bits, and each combined table must stay within 255
        // entries because its count is stored in a single header byte at 0x19 or 0x1A.
        if (dst.verts + src.verts > 0xFFFF || texture.n / 8 > 255 || shaderHash.n / 8 > 255) return false;

        int dstIndices = indexCount(dst), srcIndices = indexCount(src);
        byte[] srcGroups = src.groups.clone();
        // Source groups keep their own vertex buffers, so only the texture index at 36, the first
        // index at 44 and the shader index at 64 need rebasing. The first index moves by dst's
        // index count.
        for (int struct = 0; struct < src.ngroups; struct++) {
            put32(srcGroups, struct * 96 + 36, textureMap[i32(srcGroups, struct * 96 + 36) & 0xFF]);
            put32(srcGroups, struct * 96 + 44, i32(srcGroups, struct * 96 + 44) + dstIndices);
            put32(srcGroups, struct * 96 + 64, shaderMap[i32(srcGroups, struct * 96 + 64) & 0xFF]);
        }
        // Joins the exact index ranges, dropping any padding dst had, then pads once for the
        // combined count.
        Buf combinedIndices = new Buf();
        combinedIndices.add(dst.ib, 0, dstIndices * 2).add(src.ib, 0, srcIndices * 2);
        if (((dstIndices + srcIndices) & 1) != 0) combinedIndices.zeros(2);
        dst.ib = combinedIndices.bytes();
        dst.groups = cat(dst.groups, srcGroups);
        dst.vb.addAll(src.vb);
        dst.ngroups += src.ngroups;
        dst.verts += src.verts;
        dst.tris += src.tris;
        dst.flags |= src.flags;
        dst.tex = texture.bytes();
        dst.sha = shaderHash.bytes();
        dst.head[0x19] = (byte) (texture.n / 8);
        dst.head[0x1A] = (byte) (shaderHash.n / 8);
        put32(dst.head, 0x14, dst.tris);

        // The bounding box becomes the union of both boxes, and the radius and triangle density
        // are recomputed from it as in convertSolid.
        double span = 0;
        for (int axis = 0; axis < 3; axis++) {
            float low = Math.min(f32(dst.head, 0x20 + axis * 4), f32(src.head, 0x20 + axis * 4));
            float high = Math.max(f32(dst.head, 0x30 + axis * 4), f32(src.head, 0x30 + axis * 4));
            putF(dst.head, 0x20 + axis * 4, low);
            putF(dst.head, 0x30 + axis * 4, high);
            double side = (double) high - low;
            span += side * side;
        }
        double radius = Math.max(0.001, Math.sqrt(span) / 2);
        putF(dst.head, 0x98, (float) radius);
        putF(dst.head, 0x9C, (float) (dst.tris / radius));
        return true;
    }

    // Each triangle as three positions, nine coordinates in all.
    private static List<double[]> solidTriangles(Solid solid) {
        // Indices are local to each group's vertex buffer, which sits at the same position in vb
        // as the group record does in groups.
        List<double[]> triangles = new ArrayList<>();
        for (int struct = 0; struct < solid.ngroups; struct++) {
            int indices = u16(solid.groups, struct * 96 + 32);
            int offset = i32(solid.groups, struct * 96 + 44);
            byte[] vertices = solid.vb.get(struct);
            for (int i = 0; i + 3 <= indices; i += 3) {
                double[] triangle = new double[9];
                for (int v = 0; v < 3; v++) {
                    int base = u16(solid.ib, (offset + i + v) * 2) * VERTEX;
                    for (int axis = 0; axis < 3; axis++)
                        triangle[v * 3 + axis] = f32(vertices, base + axis * 4);
                }
                triangles.add(triangle);
            }
        }
        return triangles;
    }

    /** A geometry solid plus every one of its sub-chunks. */
    private static final class Solid {
        String name;
        /**
         * verts is the total across all group buffers; ngroups counts both the 96-byte records in
         * groups and the buffers in vb.
         */
        int hash, verts, tris, flags, ngroups;
        /**
         * One vertex buffer per group, in group order.
         */
        List<byte[]> vb = new ArrayList<>();
        /**
         * head is the 0x134011 payload, with the name at 0xA0. tex and sha are tables of 8-byte
         * entries, and ib is the whole solid's 16-bit index buffer.
         */
        byte[] head, groups, ib, tex, sha;
    }

    /** Where the wheels sit, measured from the body and a front tire. */
    private static final class WheelPlaces {
        double frontX, rearX; // x centre of each wheel arch
        double frontY, rearY; // side offset of each axle's wheel
        /**
         * radius is half the front tire's height; width is its extent across the car.
         */
        double radius, width;
    }

    /**
     * Finds the wheel arches in the body's base solids and takes the wheel size
     * from the front tire. Returns null if the measurements are not plausible.
     */
    private static WheelPlaces measureWheels(List<Solid> solids) {
        double[] tire = null;
        List<double[]> body = new ArrayList<>();
        // Solids are read in name order. If several names end in _FRONT_TIRE_B, the last in that
        // order sets the tire bounds.
        List<Solid> sorted = new ArrayList<>(solids);
        sorted.sort(Comparator.comparing(s -> s.name));
        for (Solid s : sorted) {
            if (s.name.endsWith("_FRONT_TIRE_B")) {
                // Bounds of the tire: [min y, max y, min z, max z].
                tire = new double[] {
                        Double.MAX_VALUE, -Double.MAX_VALUE,
                        Double.MAX_VALUE, -Double.MAX_VALUE };
                for (double[] t : solidTriangles(s)) {
                    for (int v = 0; v < 3; v++) {
                        tire[0] = Math.min(tire[0], t[v * 3 + 1]);
                        tire[1] = Math.max(tire[1], t[v * 3 + 1]);
                        tire[2] = Math.min(tire[2], t[v * 3 + 2]);
                        tire[3] = Math.max(tire[3], t[v * 3 + 2]);
                    }
                }
            }
            // Body triangles come from base solids at level B whose names contain _BASE_ or
            // _KIT00_ and do not match NOT_BODY.
            boolean base = s.name.endsWith("_B")
                    && (s.name.contains("_BASE_") || s.name.contains("_KIT00_"))
                    && !NOT_BODY.matcher(s.name).matches();
            if (base) {
                body.addAll(solidTriangles(s));
            }
        }
        if (body.isEmpty() || tire == null) {
            return null;
        }
        // Axes as used here: x runs along the car, y across it (maxWidth is the largest |y|), and
        // z up.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double maxWidth = 0, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] t : body) {
            for (int v = 0; v < 3; v++) {
                minX = Math.min(minX, t[v * 3]);
                maxX = Math.max(maxX, t[v * 3]);
                maxWidth = Math.max(maxWidth, Math.abs(t[v * 3 + 1]));
                minZ = Math.min(minZ, t[v * 3 + 2]);
                maxZ = Math.max(maxZ, t[v * 3 + 2]);
            }
        }
        // Lowest z per 2 cm bin along x, taken from side-facing triangles near
        // the body's outer width.
        // One bin more than the largest index x can reach, so bin never overflows for points
        // within the body's extent.
        int nbins = (int) ((maxX - minX) / WHEEL_BIN) + 2;
        double[] ground = new double[nbins];
        Arrays.fill(ground, Double.NaN);
        for (double[] t : body) {
            // Only triangles whose every corner lies at least 70% of the way out to the widest
            // point are used, which keeps the search to the body's sides.
            double yMin = Math.min(Math.abs(t[1]), Math.min(Math.abs(t[4]), Math.abs(t[7])));
            if (yMin < maxWidth * 0.7) {
                continue;
            }
            double ax = t[3] - t[0], ay = t[4] - t[1], az = t[5] - t[2];
            double bx = t[6] - t[0], by = t[7] - t[1], bz = t[8] - t[2];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles, and those whose normal points less than half sideways by its y
            // share, are skipped.
            if (len == 0 || Math.abs(ny) / len < 0.5) {
                continue;
            }
            // Sample each edge of the triangle at bin spacing.
            for (int e = 0; e < 3; e++) {
                int a = e * 3, b = (e + 1) % 3 * 3;
                // One sample more than the edge's x length in bins, so even a vertical edge is
                // sampled at both ends.
                int steps = (int) (Math.abs(t[a] - t[b]) / WHEEL_BIN) + 1;
                for (int s = 0; s <= steps; s++) {
                    double f = s / (double) steps;
                    double x = t[a] + (t[b] - t[a]) * f;
                    double z = t[a + 2] + (t[b + 2] - t[a + 2]) * f;
                    // Each sample lowers the value of its x bin. Bins never touched stay NaN and
                    // count as arch in the run search.
                    int bin = (int) ((x - minX) / WHEEL_BIN);
                    if (Double.isNaN(ground[bin]) || z < ground[bin]) {
                        ground[bin] = z;
                    }
                }
            }
        }
        // Only bins that hold a value take part; with none, no floor can be set.
        double[] grounded = Arrays.stream(ground).filter(z -> !Double.isNaN(z)).sorted().toArray();
        if (grounded.length == 0) {
            return null;
        }
        // Lower quartile of the lowest z, raised by 12% of the body's height.
        double floor = grounded[grounded.length / 4] + (maxZ - minZ) * 0.12;
        // With a lower quartile at 0.10 and a body 1.3 high, the floor is 0.10 + 0.156 = 0.256.
        // The front is taken as the half with larger x.
        double centreX = (minX + maxX) / 2;
        // Runs of bins above the floor (or empty) are wheel arches; the longest
        // run ahead of the middle is the front one, the longest behind it the rear.
        double span = maxX - minX, stride = span * 0.04;
        double[] front = null, rear = null;
        int run = -1;
        // Runs one index past the last bin, where high is false, so a run still open at the end
        // gets closed.
        for (int i = 0; i <= nbins; i++) {
            double x = minX + i * WHEEL_BIN;
            // A bin is high when it lies more than 4% of the length in from either end and is
            // either empty or above the floor.
            boolean high = i < nbins && x > minX + stride && x < maxX - stride && (Double.isNaN(ground[i]) || ground[i] > floor);
            if (high && run < 0) {
                run = i;
            } else if (!high && run >= 0) {
                // A run must be longer than 8% of the body length to count as an arch. Of those,
                // the longest whose middle lies beyond centreX is the front, and the longest
                // before it is the rear.
                if ((i - run) * WHEEL_BIN > span * 0.08) {
                    double[] range = { minX + run * WHEEL_BIN, x };
                    if ((range[0] + range[1]) / 2 > centreX) {
                        if (front == null || range[1] - range[0] > front[1] - front[0]) {
                            front = range;
                        }
                    } else if (rear == null || range[1] - range[0] > rear[1] - rear[0]) {
                        rear = range;
                    }
                }
                run = -1;
            }
        }
        if (front == null || rear == null) {
            return null;
        }
        // Each axle's side offset is the widest |y| of any body vertex within its arch's x range.
        double frontY = 0, rearY = 0;
        for (double[] t : body) {
            for (int v = 0; v < 3; v++) {
                double x = t[v * 3], y = Math.abs(t[v * 3 + 1]);
                if (x >= front[0] && x <= front[1]) {
                    frontY = Math.max(frontY, y);
                }
                if (x >= rear[0] && x <= rear[1]) {
                    rearY = Math.max(rearY, y);
                }
            }
        }
        WheelPlaces w = new WheelPlaces();
        w.frontX = (front[0] + front[1]) / 2;
        w.rearX = (rear[0] + rear[1]) / 2;
        // Adding the tire's lower y bound, when it is negative, moves the offset inward. A tire
        // spanning y from -0.12 to 0.12 takes 0.12 off the body width.
        w.frontY = frontY + Math.min(tire[0], 0);
        w.rearY = rearY + Math.min(tire[0], 0);
        // The radius is half the tire's z extent; the width is its y extent.
        w.radius = (tire[3] - tire[2]) / 2;
        w.width = tire[1] - tire[0];
        // Offsets under 0.4, or radii outside 0.1 to 0.7, are treated as failed measurements;
        // build then keeps the values copied with the ecar node.
        if (w.frontY < 0.4 || w.rearY < 0.4 || w.radius < 0.1 || w.radius > 0.7) {
            return null;
        }
        return w;
    }

    /** Reads every solid of a built geometry file together with its sub-chunks. */
    private static List<Solid> readBuiltSolids(byte[] car) {
        // Each 0x134011 chunk starts a new solid, and later chunks fill in the latest one. Chunks
        // before the first such header are ignored.
        List<Solid> out = new ArrayList<Solid>();
        Solid cur = null;
        for (int[] n : walkAll(car, 0, car.length)) {
            int off = n[2], len = n[1], end = off + len;
            if (n[0] == 0x134011) {
                cur = new Solid();
                cur.head = sub(car, off, end);
                cur.name = text(cur.head, 0xA0, cur.head.length);
                cur.hash = i32(cur.head, 0x10);
                cur.tris = i32(cur.head, 0x14);
                cur.tex = new byte[0];
                cur.sha = new byte[0];
                out.add(cur);
                continue;
            }
            if (cur == null) {
                continue;
            }
            // Mesh chunks may start with 0x11 padding, so their payload is read from past it; the
            // header and table chunks are taken whole.
            int p = payload(car, off, len);
            switch (n[0]) {
                case 0x134012:
                    cur.tex = sub(car, off, end);
                    break;
                case 0x134013:
                    cur.sha = sub(car, off, end);
                    break;
                // The mesh header written by buildSolid: flags at 4, vertex count at 6 and group
                // count at 8.
                case 0x134B00:
                    cur.flags = u16(car, p + 4);
                    cur.verts = u16(car, p + 6);
                    cur.ngroups = u16(car, p + 8);
                    break;
                case 0x134B01:
                    cur.vb.add(sub(car, p, end));
                    break;
                case 0x134B02:
                    cur.groups = sub(car, p, end);
                    break;
                case 0x134B03:
                    cur.ib = sub(car, p, end);
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /**
     * Sets each group's reflection flags from its shader entry and ORs them into
     * the solid's header flags. Returns true if anything changed so the caller
     * can rewrite the bin.
     */
    private static boolean relight(byte[] car) {
        // Edits car in place. Only data before the next solid header is tied to a solid, because
        // each header resets the shader table and the header position.
        boolean changed = false;
        byte[] shaders = null;
        int headerAt = -1;
        for (int[] n : walkAll(car, 0, car.length)) {
            int off = n[2], len = n[1], end = off + len;
            switch (n[0]) {
                case 0x134011: // fresh solid: forget the last solid's data
                    shaders = null;
                    headerAt = -1;
                    break;
                case 0x134013:
                    shaders = sub(car, off, end);
                    break;
                case 0x134B00:
                    headerAt = payload(car, off, len);
                    break;
                case 0x134B02:
                    if (shaders == null) {
                        break;
                    }
                    // Walks the 96-byte group records, with the shader index at 64 and the flags
                    // at 40. A shader index beyond the table leaves the flags as they are.
                    int p = payload(car, off, len), descriptors = 0;
                    for (; p + 96 <= end; p += 96) {
                        int shader = car[p + 64] & 0xFF;
                        int at = p + 40, word = i32(car, at);
                        int base = shader * 8;
                        int flags = base + 4 <= shaders.length
                                ? reflective(i32(shaders, base), word) : word;
                        if (flags != word) {
                            put32(car, at, flags);
                            changed = true;
                        }
                        descriptors |= flags;
                    }
                    // Flags set in any group are ORed into the 16-bit flags at offset 4 of the
                    // mesh header; they are only ever added, never removed.
                    if (headerAt >= 0) {
                        int present = u16(car, headerAt + 4);
                        if ((present | (descriptors & 0xFFFF)) != present) {
                            put16(car, headerAt + 4, present | (descriptors & 0xFFFF));
                            changed = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return changed;
    }

    /**
     * Lights a built car and, when attachments were merged or the file is over
     * the size limit, reduces its LODs and rebuilds the geometry. Solids that
     * do not have the expected layout leave the geometry untouched.
     */
    static void fitGeometry(Disc disc, File car, Consumer<String> log) throws Failure, IOException {
        // Relighting runs first and is written back on its own, so the flags are saved even when
        // the geometry is not rebuilt. Each write goes to a .new file that is then moved over the
        // original.
        byte[] data = Files.readAllBytes(car.toPath());
        if (relight(data)) {
            File out = new File(car.getPath() + ".new");
            Files.write(out.toPath(), data);
            Files.move(out.toPath(), car.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.accept(car.getParentFile().getName() + ": reflection flags set by shader");
        }
        // The solids are read from the relit bytes, so a rebuild carries the new flags.
        List<Solid> solids = readBuiltSolids(data);
        if (solids.isEmpty()) {
            return;
        }
        // Any solid whose parts do not line up, because groups or indices are missing or buffer
        // and record counts disagree, stops the refit and leaves the file as relit.
        for (Solid s : solids) {
            if (s.groups == null || s.ib == null
                    || s.vb.size() != s.ngroups
                    || s.groups.length != s.ngroups * 96) {
                return; // not the shape we can safely re-emit
            }
        }

        // 12_648_448 is MAX_GEOMETRY plus 65536 bytes, compared against the file itself rather
        // than the estimate.
        boolean overBudget = car.length() > 12_648_448L;
        // A file with attachments is rebuilt even when it is small enough, since merging changed
        // its solids.
        boolean attached = mergeAttachments(solids, log);
        if (!attached && !overBudget) {
            return;
        }
        reduceLods(solids, log);

        // The stock geometry from the disc goes to buildGeometry alongside the solids.
        File out = new File(car.getPath() + ".new");
        Files.write(out.toPath(), buildGeometry(solids, disc.load("CARS\\GALLARDO\\GEOMETRY.BIN")));
        Files.move(out.toPath(), car.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Reduces one solid to at most [tris] triangles by snapping vertices to a
     * grid, searching for the finest grid that stays within the budget.
     */
    private static void clusterToward(Solid s, int tris) {
        // A solid already within the budget is left alone.
        if (s.tris <= tris) {
            return;
        }
        Object[] best = null;
        // Binary search over grid resolutions from 2 to 1024, keeping the finest that meets the
        // budget. The search assumes a coarser grid never keeps more triangles.
        int lo = 2, hi = 1024;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            Object[] r = clusterSolid(s, mid);
            if ((int) r[4] <= tris) {
                best = r;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (best == null) {
            // Even the coarsest grid exceeds the budget: take the coarsest.
            best = clusterSolid(s, 2);
        }
        // best holds {groups, vertex buffers, indices, vertex count, triangle count} as
        // clusterSolid returns them.
        applyMesh(s, (byte[]) best[0], castVb(best[1]), (byte[]) best[2], (int) best[3], (int) best[4]);
    }

    @SuppressWarnings("unchecked")
    private static List<byte[]> castVb(Object o) {
        return (List<byte[]>) o;
    }

    /**
     * Installs a reduced mesh and refreshes the triangle count at 0x14. The radius at 0x98 and the
     * bounding box are kept, so only the density at 0x9C changes.
     */
    private static void applyMesh(Solid s, byte[] groups, List<byte[]> vbs, byte[] ib, int verts, int tris) {
        s.groups = groups;
        s.vb = vbs;
        s.ib = ib;
        s.verts = verts;
        s.tris = tris;
        put32(s.head, 0x14, s.tris);
        // The float at 0x9C is the triangle count over the radius at 0x98.
        double radius = f32(s.head, 0x98);
        putF(s.head, 0x9C, (float) (s.tris / radius));
    }

    /**
     * Builds one solid's reduced buffers: cell-merged triangles, with triangles
     * that fall into fewer than three cells dropped. Returns [groups, vbs, ib,
     * verts, tris] so the caller can decide to apply or reject. [cells] is the
     * grid resolution.
     */
    private static Object[] clusterSolid(Solid s, int cells) {
        // Grid spans the solid's own extents.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (byte[] vb : s.vb) {
            for (int v = 0; v + VERTEX <= vb.length; v += VERTEX) {
                for (int a = 0; a < 3; a++) {
                    double c = f32(vb, v + a * 4);
                    if (c < lo[a]) lo[a] = c;
                    if (c > hi[a]) hi[a] = c;
                }
            }
        }
        // Cells are cubes sized from the largest extent, so a solid 4 units long at 64 cells has
        // cells 0.0625 wide. A flat or empty solid falls back to a cell size of 1.
        double span = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
        double cell = span > 0 ? span / cells : 1.0;

        // Works on a copy of the group records, so the solid is unchanged until clusterToward
        // applies the chosen result.
        byte[] groups = s.groups.clone();
        List<byte[]> vbs = new ArrayList<byte[]>();
        Buf iOut = new Buf();
        byte[] idx = new byte[2];
        int allIndices = 0, allVerts = 0;

        for (int g = 0; g < s.ngroups; g++) {
            int d = g * 96;
            int startIndex = i32(s.groups, d + 44);
            int nIdx = u16(s.groups, d + 32);
            byte[] vb = s.vb.get(g);

            // rep maps a cell key to its vertex number within this group's new buffer. Numbering
            // restarts for every group, like the group-local indices elsewhere.
            Map<Long, Integer> rep = new HashMap<Long, Integer>();
            Buf vOut = new Buf();
            int gIndices = 0;
            long[] cellOf = new long[3];
            for (int t = 0; t + 3 <= nIdx; t += 3) {
                for (int k = 0; k < 3; k++) {
                    int vi = u16(s.ib, (startIndex + t + k) * 2);
                    long key = 0;
                    for (int a = 0; a < 3; a++) {
                        // Each axis's cell number takes 20 bits of the key, x lowest. A coordinate
                        // 1.0 above the minimum, with 0.0625-wide cells, lands in cell 16.
                        long c = (long) ((f32(vb, vi * VERTEX + a * 4) - lo[a]) / cell);
                        key |= c << (a * 20);
                    }
                    // The signs of the three floats at offset 20 split cells too.
                    for (int a = 0; a < 3; a++) {
                        if (f32(vb, vi * VERTEX + 20 + a * 4) < 0) {
                            key |= 1L << (60 + a);
                        }
                    }
                    cellOf[k] = key;
                }
                // A triangle with two corners in one cell would be degenerate after snapping, so
                // it is dropped.
                if (cellOf[0] == cellOf[1] || cellOf[1] == cellOf[2] || cellOf[0] == cellOf[2]) {
                    continue;
                }
                for (int k = 0; k < 3; k++) {
                    // Each cell's first vertex stands in for every later one, so the kept vertex
                    // data is copied, not averaged.
                    Integer r = rep.get(cellOf[k]);
                    if (r == null) {
                        r = rep.size();
                        rep.put(cellOf[k], r);
                        // The first vertex of each cell is copied whole.
                        vOut.add(vb, u16(s.ib, (startIndex + t + k) * 2) * VERTEX, VERTEX);
                    }
                    put16(idx, 0, r);
                    iOut.add(idx);
                }
                gIndices += 3;
            }
            // The fallback's vertices are counted here because rep stays empty.
            if (gIndices == 0 && nIdx >= 3) {
                // Keep the group's first triangle so it is never empty.
                for (int k = 0; k < 3; k++) {
                    vOut.add(vb, u16(s.ib, (startIndex + k) * 2) * VERTEX, VERTEX);
                    put16(idx, 0, k);
                    iOut.add(idx);
                }
                allVerts += 3;
                gIndices = 3;
            }
            // The group's count and first index are rewritten for the new buffer; the first index
            // is the running total across groups.
            put16(groups, d + 32, gIndices);
            put32(groups, d + 44, allIndices);
            vbs.add(vOut.bytes());
            allIndices += gIndices;
            allVerts += rep.size();
        }
        if ((allIndices & 1) != 0) {
            iOut.zeros(2);
        }
        return new Object[] { groups, vbs, iOut.bytes(), allVerts, allIndices / 3 };
    }

    /**
     * Reduces a solid's mesh toward [target] triangles. With [bufferFixable]
     * it only collapses edges; otherwise it clusters to twice the target,
     * collapses, and clusters again if still more than a quarter over.
     */
    private static void reduceSolid(Solid s, int target, boolean bufferFixable) {
        // Targets below one are raised to one triangle.
        int allow = Math.max(target, 1);
        if (s.tris <= allow) {
            return;
        }
        // For finest levels only edge collapse is used, run a second time when the result is more
        // than 25% over the target; with a target of 1000, the second run happens above 1250.
        if (bufferFixable) {
            collapseToward(s, allow);
            if (s.tris > allow + allow / 4) {
                collapseToward(s, allow);
            }
            return;
        }
        // Otherwise clustering first cuts the mesh to twice the target and collapse takes it the
        // rest of the way. Clustering to the target itself runs only if the result is still more
        // than 25% over.
        clusterToward(s, allow * 2);
        collapseToward(s, allow);
        if (s.tris > allow + allow / 4) {
            clusterToward(s, allow);
        }
    }

    /**
     * Collapses one solid's mesh toward at most [target] triangles, group by
     * group, and re-emits each group's vertex and index buffers from the
     * collapsed mesh.
     */
    private static void collapseToward(Solid s, int target) {
        if (s.tris <= target) {
            return;
        }
        // Every group is cut by the same fraction: with 1000 triangles and a target of 250, a
        // group of 400 triangles keeps 100. Each group keeps at least one triangle, so many small
        // groups can leave the total above the target.
        double frac = (double) target / s.tris;
        byte[] groups = s.groups.clone();
        List<byte[]> vbs = new ArrayList<byte[]>();
        Buf iOut = new Buf();
        int allVerts = 0, allIndices = 0;

        for (int g = 0; g < s.ngroups; g++) {
            int d = g * 96;
            // The index count and first index come from offsets 32 and 44 of the group record.
            int nIdx = u16(s.groups, d + 32);
            int start = i32(s.groups, d + 44);
            // Triangle list, so collapse works on whole triangles only.
            int whole = nIdx - (nIdx % 3);
            int[] tris = new int[whole];
            for (int k = 0; k < whole; k++) {
                tris[k] = u16(s.ib, (start + k) * 2);
            }
            // The group's indices are local to its own vertex buffer, which the Decimator takes as
            // its vertex array.
            Decimator dec = new Decimator(s.vb.get(g), tris);
            dec.run(Math.max(1, (int) ((whole / 3) * frac)));

            Buf vOut = new Buf();
            // emit writes the surviving vertices to a fresh per-group buffer and appends the
            // group's indices to the shared index buffer.
            int emitted = dec.emit(s.vb.get(g), vOut, iOut);

            put16(groups, d + 32, emitted);
            // The first index is the running total, since groups are written back to back.
            put32(groups, d + 44, allIndices);
            vbs.add(vOut.bytes());
            allVerts += vOut.n / VERTEX;
            allIndices += emitted;
        }
        if ((allIndices & 1) != 0) {
            iOut.zeros(2);
        }
        applyMesh(s, groups, vbs, iOut.bytes(), allVerts, allIndices / 3);
    }

    /**
     * Writes one solid as a chunk: its header chunks followed by the mesh
     * chunks. [offset] is where the solid's chunk starts, used for alignment.
     */
    private static byte[] buildSolid(Solid s, int offset) {
        // The header chunks come first inside the solid chunk, written with plain chunk headers
        // and no padding.
        byte[] head = cat(chunk(0x134011, s.head), chunk(0x134012, s.tex), chunk(0x134013, s.sha));
        // Start of the mesh data: past the outer header, the header chunks and the inner header.
        int base = offset + 8 + head.length + 8;
        Buf mesh = new Buf();
        // Mesh header: 15 at 0, flags at 4, vertex count at 6, group count at 8 and stride at 10.
        // readBuiltSolids reads these fields back.
        byte[] info = new byte[52];
        put32(info, 0, 15);
        put16(info, 4, s.flags);
        put16(info, 6, s.verts);
        put16(info, 8, s.ngroups);
        // The same 32-byte vertex stride that the clustering and collapse code assume.
        put16(info, 10, VERTEX);
        // Each mesh chunk is aligned against its absolute position in the output: group records
        // and indices to 16 bytes, vertex buffers to 128.
        mesh.add(chunkAligned(0x134B00, info, base, 16));
        mesh.add(chunkAligned(0x134B02, s.groups, mesh.n + base, 16));
        mesh.add(chunkAligned(0x134B03, s.ib, mesh.n + base, 16));
        for (byte[] vb : s.vb) {
            mesh.add(chunkAligned(0x134B01, vb, mesh.n + base, 128));
        }
        // The mesh chunks sit in their own container after the header chunks, and both sit inside
        // the solid's container.
        return chunk(0x80134010, cat(head, chunk(0x80134100, mesh.bytes())));
    }

    /**
     * Join the converted solids into one geometry container, its header
     * copied from the game's own file.
     */
    private static byte[] buildGeometry(List<Solid> solids, byte[] base)
            throws Failure {
        // The stock file's first 0x134002 chunk supplies the header payload; only its count at 12
        // and its total size at 104 are changed.
        int[] actorsAt = first(base, 0x134002);
        if (actorsAt == null)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "the game's geometry has no table");

        byte[] actorsHead = sub(base, actorsAt[2],
                actorsAt[2] + actorsAt[1]);
        // Estimated size of the chunks ahead of the solid data, plus 8 bytes per solid for the id
        // table. dataStart, the position of the first solid, rounds this up to 0x80.
        int headLen = 8 + (24 + 48 + 96) + (32 + solids.size() * 24);
        int dataStart = align(headLen + solids.size() * 8, 0x80);

        // Solids are written and listed in unsigned hash order.
        List<Solid> ordered = new ArrayList<>(solids);
        ordered.sort(Comparator.comparingLong(
                s -> s.hash & 0xFFFFFFFFL));

        Buf parts = new Buf();
        Buf actors = new Buf();
        Buf entries = new Buf();
        for (Solid solid : ordered) {
            // A filler chunk before each solid makes the solid's own chunk start on a 128-byte
            // boundary. At 0x1010, the filler's 8-byte header plus 104 bytes of payload bring the
            // position to 0x1080.
            if ((dataStart + parts.n & 127) != 0)
                parts.add(chunk(0, new byte[Math.floorMod(128 - (
                        dataStart + parts.n + 8) % 128, 128)]));
            byte[] copy = buildSolid(solid, dataStart + parts.n);
            actors.add(ints(solid.hash, 0));
            // Table entry: hash, absolute offset and the length twice, in the layout readModSolids
            // reads. The solid is stored unpacked, which unpack takes as is.
            entries.add(ints(
                    solid.hash,
                    dataStart + parts.n,
                    copy.length,
                    copy.length,
                    0,
                    0));
            parts.add(copy);
        }
        // total is the file size rounded up to 128 bytes. It is written into the header, and the
        // output is zero-extended to it.
        int total = align(dataStart + parts.n, 0x80);

        put32(actorsHead, 12, solids.size());
        put32(actorsHead, 104, total);
        byte[] inside = cat(new byte[][] {
                chunk(0x134002, actorsHead),
                chunk(0x134003, actors.bytes()),
                chunk(0x134004, entries.bytes()),
                chunk(0x80134008, new byte[0])
        });
        byte[] lead = cat(new byte[][] {
                chunk(0, new byte[0]),
                chunk(0x80134001, inside)
        });
        // The zero-filled chunk between the lead and the solids pads the lead out so the solids
        // begin at dataStart, the offset every table entry assumes.
        byte[] start = cat(new byte[][] {
                lead,
                chunk(0, fill(dataStart - (lead.length + 8) - 8, 0)),
                parts.bytes()
        });
        byte[] whole = chunk(0x80134000, start);
        // The output is extended with zero bytes up to total.
        return whole.length < total
                ? Arrays.copyOf(whole, total) : whole;
    }

    private static int xboxFormat(String name) {
        // Format codes for the Xbox texture records; -1 marks a format the converter does not
        // carry.
        return switch (name) {
            case "DXT1" -> 0x0C;
            case "DXT3" -> 0x0E;
            case "DXT5" -> 0x0F;
            default -> -1;
        };
    }

    private static int blockSize(String pcFormat) {
        // DXT1 stores 8 bytes per 4x4 block, DXT3 and DXT5 store 16, and the colour part is always
        // the last 8.
        return pcFormat.equals("DXT1") ? 8 : 16;
    }

    /* ---------- DXT shrinking: average each block of four into one ---------- */

    private static double[] rgb565(int word) {
        // Widens the 5- and 6-bit channels to 8 bits by repeating their top bits: red 31 gives 248
        // | 7 = 255, and green 32 gives 128 | 2 = 130.
        int r = word >> 11 & 0x1F, g = word >> 5 & 0x3F, b = word & 0x1F;
        return new double[] {
                r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2 };
    }

    private static double[] blend(double[] a, double[] b,
            double wa, double wb, double div) {
        return new double[] {
                (a[0] * wa + b[0] * wb) / div,
                (a[1] * wa + b[1] * wb) / div,
                (a[2] * wa + b[2] * wb) / div };
    }

    /** Average colour and opaque texel count of each 2x2 quarter of one DXT colour block. */
    private static double[][] blockQuarters(byte[] data, int start,
            boolean fourColours) {
        // Colour block: two 565 endpoints, then 32 bits of 2-bit texel indices, row by row, with
        // texel (x, y) at bit (y*4 + x)*2.
        int c0 = u16(data, start), c1 = u16(data, start + 2);
        long codes = i32(data, start + 4) & 0xFFFFFFFFL;
        double[] a0 = rgb565(c0), a1 = rgb565(c1);
        double[][] palette;
        int clear;
        // As in DXT, there are four colours when forced (the DXT3 and DXT5 colour parts) or when
        // c0 > c1; otherwise three colours plus index 3 as transparent black. clear names the
        // index that counts as see-through, with 4 meaning none.
        if (fourColours || c0 > c1) {
            palette = new double[][] { a0, a1, blend(a0, a1, 2, 1, 3),
                    blend(a0, a1, 1, 2, 3) };
            clear = 4;
        } else {
            palette = new double[][] { a0, a1, blend(a0, a1, 1, 1, 2),
                    { 0, 0, 0 } };
            clear = 3;
        }
        // Quarters are returned top-left, top-right, bottom-left, bottom-right. Each holds the
        // average red, green and blue plus the count, 0 to 4, of non-transparent texels.
        double[][] out = new double[4][];
        int index = 0;
        for (int row = 0; row <= 2; row += 2) {
            for (int col = 0; col <= 2; col += 2) {
                double red = 0, green = 0, blue = 0;
                int solid = 0;
                for (int y = row; y < row + 2; y++)
                    for (int x = col; x < col + 2; x++) {
                        int texel = (int) (codes >>> (y * 4 + x) * 2 & 3);
                        double[] p = palette[texel];
                        red += p[0];
                        green += p[1];
                        blue += p[2];
                        if (texel != clear) solid++;
                    }
                out[index++] = new double[] {
                        red / 4, green / 4, blue / 4, solid };
            }
        }
        return out;
    }

    /** Halve a texture in place, averaging each 2x2 of blocks into one. */
    private static void shrink(Texture texture) {
        // DXT5 alpha goes through the TexturePacks helpers; DXT3 alpha is packed here.
        int block = blockSize(texture.fmt);
        boolean dxt5 = texture.fmt.equals("DXT5");
        byte[] old = texture.px;
        // Sizes in 4x4 blocks, at least one in each direction.
        int oldW = Math.max(1, (texture.w + 3) / 4);
        int oldH = Math.max(1, (texture.h + 3) / 4);
        // Halves the pixel size, never below 4: 256 by 128 becomes 128 by 64, and its blocks go
        // from 64 by 32 to 32 by 16.
        int newW = Math.max(4, texture.w / 2);
        int newH = Math.max(4, texture.h / 2);
        int newW4 = (newW + 3) / 4, newH4 = (newH + 3) / 4;
        byte[] out = new byte[newW4 * newH4 * block];
        double[][] colors = new double[16][];
        int[] alpha = new int[16];

        // Each new block is built from a 2x2 group of old blocks, with each old block's four
        // quarters becoming four texels.
        for (int by = 0; by < newH4; by++)
            for (int bx = 0; bx < newW4; bx++) {
                for (int fy = 0; fy < 2; fy++)
                    for (int fx = 0; fx < 2; fx++) {
                        // At the right and bottom edges, when the old block count is odd, the last
                        // old block is used again.
                        int sx = Math.min(bx * 2 + fx, oldW - 1);
                        int sy = Math.min(by * 2 + fy, oldH - 1);
                        int at = (sy * oldW + sx) * block;
                        // In 16-byte blocks the colour part is the last 8 bytes, after the alpha.
                        double[][] quarters = blockQuarters(old, at + block
                                - 8, block == 16);
                        for (int q = 0; q < 4; q++) {
                            // Old block (fx, fy) fills the new block's texels from row fy*2 and
                            // column fx*2; quarter q adds q>>1 to the row and q&1 to the column.
                            int texel = (fy * 2 + (q >> 1)) * 4
                                    + fx * 2 + (q & 1);
                            colors[texel] = quarters[q];
                            // DXT5 alpha goes in a pixel's top byte, where TexturePacks.alphaBlock
                            // reads it.
                            if (block == 16)
                                alpha[texel] = alphaQuarter(old, at, q, dxt5) << (dxt5 ? 24 : 0);
                        }
                    }
                int dst = (by * newW4 + bx) * block;
                if (dxt5)
                    TexturePacks.alphaBlock(alpha, out, dst);
                else if (block == 16)
                    for (int r = 0; r < 4; r++) {
                        // DXT3 alpha is four 16-bit rows of 4-bit texels, with the leftmost texel
                        // in the lowest nibble.
                        int word = alpha[r * 4] | alpha[r * 4 + 1] << 4
                                | alpha[r * 4 + 2] << 8
                                | alpha[r * 4 + 3] << 12;
                        put16(out, dst + r * 2, word);
                    }
                // The colour part is packed from the averaged texels; in 16-byte blocks it follows
                // the alpha part.
                packBlock(out, dst + block - 8, colors, block);
            }
        texture.px = out;
        texture.w = newW;
        texture.h = newH;
    }

    /** Average a quarter of the alpha block: 4-bit values in DXT3, 8-bit in DXT5. */
    private static int alphaQuarter(byte[] data, int start, int quarter, boolean dxt5) {
        // Quarter 0 to 3 selects the 2x2 texels at rows y0 and y0+1 and columns x0 and x0+1 of the
        // alpha block.
        int y0 = (quarter >> 1) * 2, x0 = (quarter & 1) * 2;
        int total = 0;
        for (int y = y0; y < y0 + 2; y++) {
            // For DXT3 each row is one 16-bit word of four nibbles. For DXT5 the row word is read
            // but unused, and each texel comes from alpha5.
            int row = u16(data, start + y * 2);
            for (int x = x0; x < x0 + 2; x++)
                total += dxt5 ? alpha5(data, start, y * 4 + x) : (row >> x * 4) & 0xF;
        }
        // The result is truncated and stays within 0 to 15 (DXT3) or 0 to 255 (DXT5).
        return total / 4;
    }

    /** One texel's alpha in a DXT5 block: two 8-bit ends, then sixteen 3-bit indices into their palette. */
    private static int alpha5(byte[] data, int start, int texel) {
        // Bytes 2 to 7 are gathered, last byte first, into a 48-bit value, so texel t's index sits
        // at bit 3*t.
        long bits = 0;
        for (int i = 7; i >= 2; i--) bits = bits << 8 | (data[start + i] & 0xFF);
        return TexturePacks.alphaPalette(data[start] & 0xFF, data[start + 1] & 0xFF)[(int) (bits >> texel * 3) & 7];
    }

    private static void packBlock(byte[] out, int at, double[][] colors,
            int block) {
        // Each colour is {red, green, blue, count}. For DXT1 a texel counts as opaque when at
        // least two of its four source texels were; for DXT3 and DXT5 every texel counts.
        double[] hi = null, lo = null;
        double hiLv = 0, loLv = 0;
        int opaque = 0;
        for (double[] c : colors) {
            // The endpoints are the brightest and darkest opaque texels, measured by the plain sum
            // of channels.
            if (c[3] >= 2 || block == 16) {
                opaque++;
                double lv = c[0] + c[1] + c[2];
                if (hi == null || lv > hiLv) {
                    hi = c;
                    hiLv = lv;
                }
                if (lo == null || lv < loLv) {
                    lo = c;
                    loLv = lv;
                }
            }
        }
        // With no opaque texel, both endpoints set to 0 and every index set to 3 give a fully
        // transparent DXT1 block.
        if (opaque == 0) {
            put16(out, at, 0);
            put16(out, at + 2, 0);
            put32(out, at + 4, 0xFFFFFFFF);
            return;
        }

        // A DXT1 block with any transparent texel needs the three-colour mode, selected by c0 <=
        // c1, with index 3 meaning transparent.
        boolean alphaMode = block == 8 && opaque < 16;
        int w0 = to565(hi[0], hi[1], hi[2]);
        int w1 = to565(lo[0], lo[1], lo[2]);
        double[][] table;
        if (alphaMode) {
            int low = Math.min(w0, w1);
            w1 = Math.max(w0, w1);
            w0 = low;
            double[] a0 = rgb565(w0), a1 = rgb565(w1);
            table = new double[][] { a0, a1, blend(a0, a1, 1, 1, 2) };
        } else {
            // Otherwise c0 > c1 selects four colours; white and black endpoints give 0xFFFF and
            // 0x0000 in that order.
            if (w0 < w1) {
                int swap = w0;
                w0 = w1;
                w1 = swap;
            }
            // Equal endpoints cannot give c0 > c1, so every texel takes index 0 and the block is
            // that single colour.
            if (w0 == w1) {
                put16(out, at, w0);
                put16(out, at + 2, w1);
                put32(out, at + 4, 0);
                return;
            }
            double[] a0 = rgb565(w0), a1 = rgb565(w1);
            table = new double[][] { a0, a1, blend(a0, a1, 2, 1, 3),
                    blend(a0, a1, 1, 2, 3) };
        }
        long codes = 0;
        for (int t = 0; t < 16; t++) {
            double[] c = colors[t];
            int best = 0;
            // In three-colour mode transparent texels take index 3. Every other texel takes the
            // nearest palette entry by squared RGB distance, the first one on ties.
            if (alphaMode && c[3] < 2) {
                best = 3;
            } else {
                double shortest = Double.MAX_VALUE;
                for (int i = 0; i < table.length; i++) {
                    double d = (c[0] - table[i][0])
                            * (c[0] - table[i][0])
                            + (c[1] - table[i][1])
                            * (c[1] - table[i][1])
                            + (c[2] - table[i][2])
                            * (c[2] - table[i][2]);
                    if (d < shortest) {
                        shortest = d;
                        best = i;
                    }
                }
            }
            codes |= (long) best << t * 2;
        }
        put16(out, at, w0);
        put16(out, at + 2, w1);
        put32(out, at + 4, (int) codes);
    }

    /* ---------- the mod's textures, and a record to copy the layout from ---------- */

    private static final class Texture {
        /**
         * Width and height are in pixels, the name comes from the record, and the format is
         * "DXT1", "DXT3" or "DXT5". px holds only the pixel blocks.
         */
        int hash, w, h;
        String name, fmt;
        byte[] px;
    }

    private static List<Texture> readModTextures(byte[] zone)
            throws Failure {
        // The last 0x33310003 chunk in pre-order is used as the table.
        List<int[]> all = walkAll(zone, 0, zone.length);
        int[] table = null;
        for (int[] chunk : all)
            if (chunk[0] == 0x33310003) table = chunk;
        if (table == null)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "TEXTURES.BIN is not a compressed pack");

        List<Texture> textures = new ArrayList<>();
        // 24-byte entries: hash, offset, packed size and unpacked size, the same layout
        // buildTextures writes.
        for (int at = 0; at + 24 <= table[1]; at += 24) {
            int hash = i32(zone, table[2] + at);
            int offset = i32(zone, table[2] + at + 4);
            int size = i32(zone, table[2] + at + 8);
            int unpacked = i32(zone, table[2] + at + 12);
            byte[] record = unpack(sub(zone, offset, offset + size), unpacked);

            // The record's metadata is found through the last copy of its own hash. The name lies
            // in the 24 bytes before it, and width and height sit 32 and 34 bytes after it.
            int hashAt = rfind(record, ints(hash));
            if (hashAt < 24)
                throw new Failure(Failure.Reason.UNSUPPORTED,
                        "a texture has no record");
            Texture texture = new Texture();
            texture.hash = hash;
            texture.name = text(record, hashAt - 24, hashAt);
            texture.w = u16(record, hashAt + 32);
            texture.h = u16(record, hashAt + 34);
            String own = latin(record, hashAt,
                    record.length - hashAt);
            // A record without a DXT tag after its hash is skipped; a tag with no Xbox code fails
            // the conversion.
            Matcher dxt = DXT.matcher(own);
            if (!dxt.find()) continue;
            texture.fmt = dxt.group();
            if (xboxFormat(texture.fmt) < 0)
                throw new Failure(Failure.Reason.UNSUPPORTED,
                        texture.name + " is " + texture.fmt);
            // Pixel data leads the record. Its size is the number of 4x4 blocks times the block
            // size, so a 256 by 256 DXT1 texture takes 64 * 64 * 8 = 32768 bytes.
            int needed = ((texture.w + 3) / 4) * ((texture.h + 3) / 4)
                    * blockSize(texture.fmt);
            texture.px = Arrays.copyOf(record, needed);
            textures.add(texture);
        }
        return textures;
    }

    private static void shrinkTextures(List<Texture> textures, int budget,
            Consumer<String> report) {
        long start = total(textures);
        // Each round halves the largest texture by bytes, the first one winning ties. Shrinking
        // stops once the total fits or the largest texture has a side of 32 or less, so the budget
        // can be left exceeded.
        while (total(textures) > budget) {
            Texture biggest = textures.get(0);
            for (Texture t : textures)
                if (t.px.length > biggest.px.length) biggest = t;
            if (biggest.w <= 32 || biggest.h <= 32) break;
            shrink(biggest);
        }
        report.accept("textures: " + textures.size() + ", "
                + start / 1024 + " KB, to " + total(textures) / 1024
                + " KB");
    }

    private static long total(List<Texture> textures) {
        long size = 0;
        for (Texture t : textures) size += t.px.length;
        return size;
    }

    /** One of the game's own records per format; DXT5 is made from DXT3. */
    private static Map<String, byte[]> templateRecords(byte[] zone)
            throws Failure {
        // The last 0x33310003 chunk is the table, as in readModTextures.
        int[] table = null;
        for (int[] chunk : walkAll(zone, 0, zone.length))
            if (chunk[0] == 0x33310003) table = chunk;
        Map<String, byte[]> found = new HashMap<>();
        if (table != null) {
            // Only JDLZ records are opened, and the scan stops once both a DXT1 and a DXT3 record
            // have been found.
            for (int at = 0; at + 24 <= table[1] && found.size() < 2;
                    at += 24) {
                int offset = i32(zone, table[2] + at + 4);
                int size = i32(zone, table[2] + at + 8);
                if (!isJdlz(zone, offset)) continue;
                byte[] record = jdlzDecode(
                        sub(zone, offset, offset + size));
                // The record's last 172 bytes, or the whole record if it is shorter, are taken as
                // its metadata. The format is recognised by three words in a row, the third being
                // the Xbox code from xboxFormat.
                byte[] meta = sub(record,
                        Math.max(0, record.length - 172), record.length);
                if (!found.containsKey("DXT1")
                        && find(meta, ints(0x0302, 0x0303, 0x0C), 0) >= 0)
                    found.put("DXT1", meta);
                if (!found.containsKey("DXT3")
                        && find(meta, ints(0x0302, 0x0303, 0x0E), 0) >= 0)
                    found.put("DXT3", meta);
            }
        }
        // Without both a DXT1 and a DXT3 record, the pack cannot be built.
        if (found.size() < 2)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "no Xbox texture record to copy from");
        byte[] dxt5 = found.get("DXT3").clone();
        int fmt = find(dxt5, ints(0x0302, 0x0303, 0x0E), 0);
        // The DXT5 template is the DXT3 one with its format word, 8 bytes past the start of the
        // matched pattern, set to DXT5's code.
        put32(dxt5, fmt + 8, 0x0F);
        found.put("DXT5", dxt5);
        return found;
    }

    private static byte[] buildTextures(List<Texture> textures,
            byte[] base, String modCar) throws Failure {
        Map<String, byte[]> templates = templateRecords(base);
        int[] directory = first(base, 0x33310001);
        int[] texturesAt = first(base, 0x33320001);
        if (directory == null || texturesAt == null)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "the game's texture pack has no head");
        // The stock pack's directory chunk and data header chunk are copied and renamed after the
        // new pack: the name at 32 in 64 bytes, its hash at 96, and the hash again at 12 of the
        // data header.
        byte[] head = sub(base, directory[2],
                directory[2] + directory[1]);
        byte[] more = sub(base, texturesAt[2],
                texturesAt[2] + texturesAt[1]);
        String name = "Global\\Pipeline\\CarTemplateTextures_" + modCar
                + ".tpk";
        System.arraycopy(Arrays.copyOf(latin(name), 64), 0, head, 32, 64);
        put32(head, 96, bhash(name));
        put32(more, 12, bhash(name));

        // Textures are laid out in unsigned hash order, and the name table lists them the same
        // way.
        List<Texture> ordered = new ArrayList<>(textures);
        ordered.sort(Comparator.comparingLong(t -> t.hash & 0xFFFFFFFFL));
        List<byte[]> payloads = new ArrayList<>();
        Buf names = new Buf();
        int cursor = 0;
        for (Texture texture : ordered) {
            // Fields written into the template record: the name in the first 24 bytes (at most 23
            // characters, so it ends in NUL), the hash at 24, data start and end at 36 and 40, the
            // size at 44 and 52, width and height at 56 and 58, and their log2 at 60 and 61.
            byte[] record = templates.get(texture.fmt).clone();
            byte[] label = latin(texture.name);
            Arrays.fill(record, 0, 24, (byte) 0);
            System.arraycopy(label, 0, record, 0,
                    Math.min(label.length, 23));
            put32(record, 24, texture.hash);
            int length = texture.px.length;
            // cursor advances by each texture's size rounded up to 0x80, placing the pixel data
            // back to back in 128-byte steps.
            put32(record, 36, cursor);
            put32(record, 40, cursor + length);
            put32(record, 44, length);
            put32(record, 48, 0);
            put32(record, 52, length);
            put16(record, 56, texture.w);
            put16(record, 58, texture.h);
            record[60] = (byte) ilog2(texture.w);
            record[61] = (byte) ilog2(texture.h);

            // Pads so that pixels, padding and record together come to 8 more than a multiple of
            // 16. 8192 bytes of pixels and a 172-byte record get 12 bytes of padding, 8376 in all.
            int pad = Math.floorMod(8 - (length + record.length), 16);
            payloads.add(cat(texture.px, new byte[pad], record));
            names.add(ints(texture.hash, 0));
            cursor = align(cursor + length, 0x80);
        }

        // Sized with an empty info table, which has the final length.
        byte[][] bodies = textureHead(head, more, names.bytes(),
                new byte[ordered.size() * 24]);
        // Where the data chunk's payload starts in the final file: after the lead chunks, two
        // 8-byte container headers, the head chunks and the data chunk's own header. The
        // placeholder info table has the same length as the real one, so this offset stays valid.
        int dataStart = bodies[0].length + 16 + bodies[1].length + 8;

        // The data begins with 0x11 filler up to a 128-byte boundary.
        Buf data = new Buf(fill(align(dataStart, 0x80) - dataStart, 17));
        Buf infos = new Buf();
        for (int i = 0; i < payloads.size(); i++) {
            byte[] payload = payloads.get(i);
            // Each texture is JDLZ-packed and decoded again; any mismatch stops the build before
            // the packed bytes are used.
            byte[] encoded = jdlzEncode(payload);
            if (!Arrays.equals(jdlzDecode(encoded), payload))
                throw new IllegalStateException(
                        "JDLZ encoder failed its round trip");
            int hash = ordered.get(i).hash;
            // Info entry: hash, absolute offset, packed size, unpacked size, 0x0100 and 0. Each
            // packed payload is then padded to a 16-byte boundary in file terms.
            infos.add(ints(hash, dataStart + data.n, encoded.length,
                    payload.length, 0x0100, 0));
            data.add(encoded);
            data.zeros(align(data.n + dataStart, 16) - dataStart
                    - data.n);
        }

        // The heads are built again with the real info table; their lengths match the sizing pass.
        byte[][] heads = textureHead(head, more,
                names.bytes(), infos.bytes());
        byte[] half = cat(heads[1], chunk(0x33320002, data.bytes()));
        byte[] body = cat(heads[0], chunk(0xB3320000, half));
        return chunk(0xB3300000, body);
    }

    /**
     * The texture pack's head chunks, and the chunk that follows them
     * before the texture data.
     */
    private static byte[][] textureHead(byte[] head, byte[] more,
            byte[] names, byte[] layouts) {
        // The directory, name table and info table sit in one container between zero chunks of
        // 0x30 and 0x1C bytes, and the data header is followed by a zero chunk of 0x50 bytes.
        byte[] bookkeeping = cat(chunk(0x33310001, head),
                chunk(0x33310002, names),
                chunk(0x33310003, layouts));
        bookkeeping = cat(chunk(0, new byte[0x30]),
                chunk(0xB3310000, bookkeeping),
                chunk(0, new byte[0x1C]));
        return new byte[][] { bookkeeping,
                cat(chunk(0x33320001, more),
                        chunk(0, new byte[0x50])) };
    }

    private static int fourcc(String text) {
        // Four characters read as a little-endian word, matching how i32 reads the magics of vault
        // chunks.
        return i32(latin(text), 0);
    }

    private static byte[] packFloat(String text) {
        try {
            // Parses as a double, then narrows to float. Text that is not a number gives null,
            // which callers report as a bad value.
            return ints(
                    Float.floatToRawIntBits(
                            (float) Double.parseDouble(text))
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /* ---------------------------------------------------------------------
     *  One car to add
     * --------------------------------------------------------------------- */

    /** The processed version of a car to add. */
    static final class Kept {
        /**
         * An added or replacing car as build uses it: names and title, the script bytes, the files
         * holding the built geometry and textures, and optional logo blocks with their size and
         * Xbox format code.
         */
        String title;
        String car;
        String manufacturer;
        byte[] script;
        File textures;
        File geometry;
        byte[] logo;
        int logoFormat;
        int logoHeight;
        int logoWidth;
    }

    /** The files written for the rebuilt disc, and the cars added or replaced. */
    static final class Built {
        /**
         * Kept in insertion order. The new data archive's entry has a null value because buildZdir
         * writes that archive to disk itself.
         */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /**
         * addons and replaced list car names in the order build saw them.
         */
        final List<String> addons = new ArrayList<>();
        final List<String> replaced = new ArrayList<>();
    }

    //
    //  The text script
    //  ---------------
    //

    private static byte[] packScalar(String text, String type, int width) {
        // The type name decides the encoding. A name matching none of Float, Bool, Int or Enum
        // still gets an integer when the text starts with 0x, and null otherwise.
        try {
            if (type.contains("Float"))
                return packFloat(text);
            // Bool is one byte: 1 for "true" or "1", and 0 for any other text.
            if (type.contains("Bool")) {
                String word = text.toLowerCase(Locale.ROOT);
                byte value = (byte) (word.equals("true") || word.equals("1") ? 1 : 0);
                return new byte[]{value};
            }

            String word = text.toLowerCase(Locale.ROOT);
            // Integers are written in two's complement over width bytes, little-endian, with
            // higher bytes cut off: "-1" at width 2 gives FF FF, and "0x1234" at width 4 gives 34
            // 12 00 00. A bad number gives null.
            if (type.contains("Int") || type.contains("Enum") || word.startsWith("0x")) {
                boolean negative = word.startsWith("-");
                if (negative) word = word.substring(1);
                BigInteger value = word.startsWith("0x")
                        ? new BigInteger(word.substring(2), 16) : new BigInteger(word);

                if (negative) value = value.negate();

                byte[] out = new byte[width];
                for (int i = 0; i < width; i++)
                    out[i] = value.shiftRight(i * 8).byteValue();

                return out;
            }
        } catch (NumberFormatException ignored) {
        }

        return null;
    }

    /* ---------------------------------------------------------------------
     *  Reading the text script against the vault
     * --------------------------------------------------------------------- */

    private static void applyScript(Vault vault, Vault frontend, byte[] script, Consumer<String> log) {
        // Skip reasons are counted in a TreeMap, so the log lists them in sorted order.
        Map<String, Integer> skipped = new TreeMap<>();
        int applied = 0;

        for (String raw : latin(script, 0, script.length).split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            // Each line is split on whitespace into verb, category, node and arguments.
            String[] words = line.split("\\s+");
            String verb = words[0];
            String category = words.length > 1 ? words[1] : "";

            // Emitter data and groups are left alone; "frontend" lines go to
            // the frontend vault, everything else to the main one.
            if (category.equals("emitterdata") || category.equals("emittergroup")) continue;
            Vault target = category.equals("frontend") ? frontend : vault;

            // copy_node category source klass target. The source must exist; an existing target is
            // left alone and not counted; the fourth word is passed as the new class key.
            if (verb.equals("copy_node") && words.length >= 5) {
                if (!target.has(category, words[2])) {
                    skipped.merge("copy " + category + " " + words[2] + ": source missing", 1, Integer::sum);
                    continue;
                } else if (!target.has(category, words[4])) {
                    target.cloneNode(category, words[2], words[4], words[3]);
                } else {
                    continue; // already existed, not counted
                }

            } else if (verb.equals("update_field") && words.length >= 5) {
                // update_field category node field[index] [member] value. The member word is taken
                // only when the line has more than five words, and the value is always the last
                // word.
                String node = words[2];
                Matcher piece = FIELD.matcher(words[3]);
                if (!piece.matches()) continue;

                String name = piece.group(1);
                int index = piece.group(2) == null ? 0 : Integer.parseInt(piece.group(2));
                String struct = words.length > 5 ? words[4] : null;
                String value = words[words.length - 1];

                if (!target.has(category, node)) {
                    skipped.merge("update of " + category + " " + node, 1, Integer::sum);
                    continue;
                } else if (name.equals("MODEL")) {
                    target.setModel(node, value);
                    continue; // model changes are not counted
                } else {
                    String problem = target.setValue(category, node, name, index, struct, value);
                    if (problem != null) {
                        skipped.merge(category + "." + name + ": " + problem, 1, Integer::sum);
                        continue;
                    }
                }

            } else if ((verb.equals("add_field") || verb.equals("resize_field")) && words.length > 3) {
                // add_field and resize_field are not supported and are reported as skipped.
                skipped.merge(verb + " " + category + "." + words[3], 1, Integer::sum);
                continue;
            } else {
                continue;           // nothing was applied for this line
            }

            applied++;
        }

        log.accept("vault: " + applied + " script lines applied");
        for (var miss : skipped.entrySet())
            log.accept("  skipped " + miss.getKey() + " (" + miss.getValue() + ")");
    }

    /* ---------------------------------------------------------------------
     *  The car table
     * --------------------------------------------------------------------- */

    /** The names in the car table, in index order. */
    private static List<String> carNames(byte[] cars) throws Failure {
        // Only top-level chunks are searched. Only the first STOCK_TYPES records are read, each
        // 208 bytes long after an 8-byte prefix, with the name in its first 16 bytes.
        for (int[] chunk : chunks(cars, 0, cars.length)) {
            if (chunk[0] == 0x34600) {
                List<String> names = new ArrayList<>();
                for (int item = 0; item < STOCK_TYPES; item++)
                    names.add(text(cars, chunk[2] + 8 + item * 208,
                                         chunk[2] + 8 + item * 208 + 16));
                return names;
            }
        }
        throw new Failure(Failure.Reason.UNSUPPORTED, "no car table in the game's files");
    }

    /** @param before the offset at which {@code added} is inserted. */
    private static byte[] insert(byte[] bytes, int before, byte[] added) {
        // Copies the prefix, then the inserted bytes, then the rest. Callers must fix any size
        // fields around the insertion themselves.
        byte[] out = new byte[bytes.length + added.length];
        System.arraycopy(bytes, 0, out, 0, before);
        System.arraycopy(added, 0, out, before, added.length);
        System.arraycopy(bytes, before, out, before + added.length, bytes.length - before);
        return out;
    }

    /**
     *  Teach the cars list to accommodate the added cars.
     **/
    private static byte[] patchGlobal(byte[] global, List<Kept> kept, Consumer<String> log) throws Failure {
        // Top-level chunks give the car table, the parts' container (whose direct children are
        // indexed by id) and the collision container. Every offset is taken here from the
        // unpatched bytes and is never shifted afterwards.
        int[] carTable = null;
        int[] assets = null;
        int[] collision = null;
        Map<Integer, int[]> nested = new HashMap<>();
        for (int[] chunk : chunks(global, 0, global.length)) {
            switch (chunk[0]) {
                case 0x34600 -> carTable = chunk;
                case 0x80034602 -> {
                    for (int[] sub : chunks(global, chunk[2], chunk[2] + chunk[1]))
                        nested.put(sub[0], sub);
                    assets = chunk;
                }
                case 0x8003B900 -> collision = chunk;
            }
        }

        int gallardo = carNames(global).indexOf("GALLARDO");
        // All three containers, the donor car in the car table and the three parts' tables must be
        // present.
        if (carTable == null || assets == null || collision == null || gallardo < 0
                || !nested.containsKey(0x3460B) || !nested.containsKey(0x34604) || !nested.containsKey(0x34603))
            throw new Failure(Failure.Reason.UNSUPPORTED, "not the game's car tables");

        /* ---- collision for the added cars ----------------------
         * Each added car gets a copy of the Gallardo's collision record.
         */

        int length = collision[1];
        // offset is the collision container's payload start and end is its end. The copies go in
        // at end, and the container's size field at offset - 4 grows by their total.
        int offset = collision[2];
        int end = offset + length;

        int donor = 0;
        byte[] template = null;
        // The donor record is the child whose payload, past any 0x11 padding, starts with the
        // donor's key. The last such child is used, and its id is reused for every copy.
        for (int[] chunk : chunks(global, offset, end)) {
            int at = payload(global, chunk[2], chunk[1]);
            if (i32(global, at) == attribKey("GALLARDO")) {
                template = Arrays.copyOfRange(global, at, chunk[2] + chunk[1]);
                donor = chunk[0];
            }
        }
        if (template == null)
            throw new Failure(Failure.Reason.UNSUPPORTED, "no Gallardo collision to copy");

        Buf growth = new Buf();
        for (Kept k : kept) {
            int[] head = new int[2];
            head[0] = donor;
            // padding that puts the copied record on a 16-byte boundary
            int valueAt = Math.floorMod(16 - (growth.n + end + 8) % 16, 16);
            // The record is placed after 0x11 filler so its payload lands on a 16-byte boundary in
            // file terms; its leading key is then replaced with the added car's key.
            byte[] record = cat(fill(valueAt, 0x11), template);
            put32(record, valueAt, attribKey(k.car));
            // Each new chunk's total size is rounded up to 0x80, so a 200-byte record gives a
            // payload size of align(208, 128) - 8 = 248.
            head[1] = align(8 + record.length, 0x80) - 8;
            growth.add(ints(head)).add(record).zeros(head[1] - record.length);
        }

        // The offsets used below were taken before this insertion and are not adjusted, so they
        // hold for data ahead of the collision container.
        byte[] withCollision = insert(global, end, growth.bytes());
        put32(withCollision, offset - 4, length + growth.n);

        /* ---- the parts' car table ---------------------------- */

        int[] carIds = nested.get(0x3460B);
        // Car ids are 4-byte hashes. Reference rows are 14 bytes, with the car's index in the id
        // table at byte 7.
        int[] references = nested.get(0x34604);
        int[] parts = nested.get(0x34603);

        int oldCars = carIds[1] / 4;
        int oldRefs = references[1] / 14;
        int donorId = -1;
        for (int i = 0; i < oldCars; i++)
            if (i32(withCollision, carIds[2] + i * 4) == bhash("BMWM3"))
                donorId = i;
        if (donorId < 0)
            throw new Failure(Failure.Reason.UNSUPPORTED, "no BMWM3 in the parts' car table");

        // Car indices must fit byte 7, so old and new cars together may not exceed 255.
        if (kept.size() + oldCars > 0xFF)
            throw new Failure(Failure.Reason.UNSUPPORTED, "too many cars for the parts' table");

        // Each added car gets a copy of the BMWM3's 14-byte part rows.
        Buf donated = new Buf();
        // Every row belonging to the second donor car, found by its hash in the id table, is
        // copied; the last matching index wins the donor search.
        for (int i = 0; i < oldRefs; i++)
            if ((withCollision[references[2] + i * 14 + 7] & 0xFF) == donorId)
                donated.add(withCollision, references[2] + i * 14, 14);

        byte[] donorRows = donated.bytes();
        // hideExtraParts edits the donor rows in place, so every copy made below carries the
        // hidden marks while the stock rows stay as they are.
        hideExtraParts(withCollision, nested, donorRows, log);

        Buf rows = new Buf();
        Buf slots = new Buf();
        for (int i = 0; i < kept.size(); i++) {
            // Each added car gets the donor rows with byte 7 set to its own index, counting on
            // from the old car count.
            byte[] row = donorRows.clone();
            for (int at = 0; at < row.length; at += 14)
                row[at + 7] = (byte) (oldCars + i);

            rows.add(row);
            slots.add(ints(bhash(kept.get(i).car)));
        }

        // Zero bytes after the rows make rows and slots together a multiple of 0x80, the amount by
        // which the parts' container grows.
        rows.zeros(align(rows.n + slots.n, 0x80) - (rows.n + slots.n));
        // The rows go in after the last reference row, and the slots after the last car id. Each
        // insertion is followed by growing that table's size field, four bytes before its payload.
        byte[] partTable = insert(withCollision, references[2] + oldRefs * 14, rows.bytes());
        put32(partTable, references[2] - 4, references[1] + rows.n);

        byte[] parted = insert(partTable, carIds[2] + carIds[1], slots.bytes());
        put32(parted, carIds[2] - 4, carIds[1] + slots.n);
        // The container grows by both insertions. The parts' header holds the car count at 40 and
        // the row count at 56.
        put32(parted, assets[2] - 4, assets[1] + rows.n + slots.n);
        put32(parted, parts[2] + 40, oldCars + kept.size());
        put32(parted, parts[2] + 56, oldRefs + kept.size() * (donorRows.length / 14));

        /* ---- the car table -----------------------------------
         *  The Gallardo's record is the shape for each added car. A blank
         *  record with index 84 comes first, then one record per added car.
         */

        int recordsLen = carTable[1];
        // Records start 8 bytes into the car table's payload and are 208 bytes each; the donor's
        // record is the template for every added car.
        int recordsAt = carTable[2] + 8;

        byte[] shape = Arrays.copyOfRange(parted, recordsAt + 208 * gallardo, recordsAt + 208 * (gallardo + 1));
        Buf records = new Buf();
        // A blank record holding STOCK_TYPES at 0x90 comes before the added cars' records.
        byte[] count = new byte[208];
        put32(count, 0x90, STOCK_TYPES);
        records.add(count);
        for (int i = 0; i < kept.size(); i++) {
            Kept k = kept.get(i);
            byte[] record = shape.clone();

            // The name goes at 0x00 and 0x10, the geometry path at 0x20 and the manufacturer at
            // 0x40, each NUL-padded or cut to its field. convert's length checks keep the name
            // within 15 characters and the path within 31, so both end in NUL.
            System.arraycopy(Arrays.copyOf(latin(k.car), 16), 0, record, 0x00, 16);
            System.arraycopy(Arrays.copyOf(latin(k.car), 16), 0, record, 0x10, 16);
            System.arraycopy(Arrays.copyOf(latin("CARS\\" + k.car + "\\GEOMETRY.BIN"), 32), 0, record, 0x20, 32);
            System.arraycopy(Arrays.copyOf(latin(k.manufacturer), 16), 0, record, 0x40, 16);

            // The name hash goes at 0x50 and the type number at 0x90, counting from
            // FIRST_ADDON_TYPE.
            put32(record, 0x50, bhash(k.car));
            put32(record, 0x90, FIRST_ADDON_TYPE + i);
            records.add(record);
        }
        // The records are zero-padded to 0x80, and the table's size field grows by the padded
        // length.
        records.zeros(align(records.n, 0x80) - records.n);

        byte[] out = insert(parted, carTable[2] + recordsLen, records.bytes());
        put32(out, carTable[2] - 4, recordsLen + records.n);
        return out;
    }

    /** Marks copied rows whose part name matches {@link #EXTRA_PART} with -1 at byte 4 of the row. */
    private static void hideExtraParts(byte[] global, Map<Integer, int[]> nested, byte[] rows, Consumer<String> log) {
        // Part names, and 24-byte asset entries; both are children of the parts' container.
        int[] names = nested.get(0x34606);
        int[] assets = nested.get(0x3460A);

        int hidden = 0;
        for (int row = 0; row + 14 <= rows.length; row += 14) {
            // Bytes 12 and 13 of a row index an asset entry; a row pointing past the table is left
            // visible.
            int entry = u16(rows, row + 12) * 24;
            if (entry >= assets[1]) continue;
            // Asset entry: a type byte at 0 and a name key at 2, which times four gives the name's
            // offset in the names chunk. Type 0 and key 0xFFFF carry no name.
            int part = assets[2] + entry;
            int type = global[part] & 0xFF;
            int key = u16(global, part + 2);

            if (type == 0 || key == 0xFFFF) continue;
            String partName = text(global, names[2] + key * 4, names[2] + names[1]);
            if (EXTRA_PART.matcher(partName).lookingAt()) {
                // Setting byte 4 to 0xFF marks the row hidden.
                rows[row + 4] = (byte) 0xFF;
                hidden++;
            }
        }
        log.accept("parts: " + hidden + " of " + rows.length / 14 + " other kits' hidden");
    }

    /* ---------------------------------------------------------------------
     *  Memory files and ZDIR
     * --------------------------------------------------------------------- */

    /**
     *  Rebuild a memory file with the payload blocks of the given asset keys swapped for new payloads
     */
    private static byte[] rebuildMemoryFile(byte[] ours, Map<Integer, byte[]> swaps) {
        // Memory file: a block count at 12, then 20-byte block entries from 16, each with the
        // asset key at 0, data offset at 4 and two sizes at 8 and 12. entry = at*20 is added to
        // the absolute offsets, so entry+16 is the key.
        int blocks = i32(ours, 12);
        Buf out = new Buf();
        // The header and entries are copied as they are and padded to 16 bytes. Offsets and
        // swapped sizes are then patched in place in out.a.
        out.add(ours, 0, 16 + blocks * 20);
        out.zeros(align(out.n, 16) - out.n);

        for (int at = 0; at < blocks; at++) {
            int entry = at * 20;
            int asset = i32(ours, entry + 16);
            int place = i32(ours, entry + 20);
            int length = i32(ours, entry + 28);

            // A block whose key is in swaps gets the new payload, with both size fields set to its
            // length; other blocks keep their bytes and sizes.
            byte[] value = swaps.get(asset);
            if (value != null) {
                put32(out.a, entry + 24, value.length);
                put32(out.a, entry + 28, value.length);
            }
            // Every block gets a new offset, since swapped blocks change size, and each block
            // starts on a 16-byte boundary.
            put32(out.a, entry + 20, out.n);

            if (value != null) out.add(value);
            else out.add(ours, place, length);

            out.zeros(align(out.n, 16) - out.n);
        }

        return out.bytes();
    }

    /**
     * Write the given files into a new data archive and add them, and the aliases, to the disc's index
     */
    private static void buildZdir(Disc disc, Map<String, Object> files, Map<String, String> aliases,
                                  File work, Built built) throws IOException {
        // The new archive's number is the highest one in the index, or one more if that archive is
        // missing from the disc or not empty; an empty listed archive is reused.
        int part = 0;
        for (int[] rec : disc.recs.values()) part = Math.max(part, rec[1]);
        if (disc.archiveSize(part) != 0) part++;

        // table is the highest sector at which any existing record with data ends, counted from
        // that record's word at index 3. New records add it to their sector in that word.
        long table = 0;
        for (int[] rec : disc.recs.values())
            if (rec[4] != 0) table = Math.max(table, (rec[3] & 0xffffffffL) + (rec[4] + 2047) / 2048);

        // The records keep the disc's own entries, ordered by unsigned key, and a new entry
        // replaces any with the same key.
        Map<Integer, int[]> records = new TreeMap<>(Integer::compareUnsigned);
        records.putAll(disc.recs);

        // The archive is written into work with its slash turned into an underscore,
        // "NFS_ZZDATA3.BIN" for part 3, while its index path stays "NFS/ZZDATA3.BIN".
        String path = "NFS/ZZDATA" + part + ".BIN";
        long offset = 0;
        byte[] move = new byte[0x10000];
        try (var out = new BufferedOutputStream(
                new FileOutputStream(new File(work, path.replace('/', '_'))), 0x10000)) {
            for (var entry : files.entrySet()) {
                String name = entry.getKey();
                int asset = bhash(name);
                long thisLength = 0;
                // A value is either bytes in memory or a File, copied through in 64 KiB pieces.
                if (entry.getValue() instanceof byte[] inline) {
                    out.write(inline);
                    thisLength = inline.length;
                } else {
                    File source = (File) entry.getValue();

                    // Copy in 64 KiB chunks
                    try (FileInputStream stream = new FileInputStream(source)) {
                        while (true) {
                            int read = stream.read(move);
                            if (read <= 0) break;
                            out.write(move, 0, read);
                            thisLength += read;
                        }
                    }

                }

                int at = (int) (offset / 2048);
                // Record: key, archive, sector within the archive, that sector plus table, byte
                // length and -1.
                records.put(asset, new int[]{asset, part, at, (int) (at + table), (int) thisLength, 0xffffffff});

                // Each file is padded to whole 2048-byte sectors: 5000 bytes take 3 sectors, or
                // 6144 bytes, and the next file starts at sector 3.
                long padded = (thisLength + 2047) / 2048 * 2048;
                while (thisLength < padded) { out.write(0); thisLength++; }
                offset += padded;
            }
        }

        // Each alias gets a copy of its target's existing record under the alias's own key, so
        // both names read the same bytes. The target must already be on the disc.
        for (var alias : aliases.entrySet()) {
            int[] copy = disc.recs.get(bhash(alias.getValue())).clone();
            records.put(copy[0] = bhash(alias.getKey()), copy);
        }

        // The index is each record's six words, in key order.
        Buf index = new Buf();
        for (int[] rec : records.values()) index.add(ints(rec));

        built.files.put("NFS/ZDIR.BIN", index.bytes());
        // The null entry tells the caller the archive already sits on disk in work.
        built.files.put(path, null);
    }

    /** The first path, in sorted order, whose last part is the given name, ignoring case. */
    private static String findFile(Map<String, byte[]> disc, String leaf) {
        // leaf is a regex, so callers quote literal names. The first matching path in sorted order
        // wins.
        Pattern name = Pattern.compile("(.*/)?" + leaf, Pattern.CASE_INSENSITIVE);
        return disc.keySet().stream().sorted()
                .filter(candidate -> name.matcher(candidate).matches())
                .findFirst().orElse(null);
    }

    /* ---------------------------------------------------------------------
     *  Scanning the given paths
     * --------------------------------------------------------------------- */

    /** Keeps the first character and lower-cases the rest. */
    static String titleCase(String value) {
        // "MYCAR" becomes "Mycar".
        return value.isEmpty() ? value
                : value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Paths matching {@link #GEO_NAME}; failing those, loose geometry files beside a textures.bin, sorted. */
    static List<String> carPaths(Collection<String> all) {
        // Recognised car folders are preferred. Only when there are none is every geometry.bin
        // with a textures.bin beside it taken.
        List<String> main = new ArrayList<>();
        for (String path : all) if (GEO_NAME.matcher(path).matches()) main.add(path);
        if (main.isEmpty()) {
            Set<String> textures = new HashSet<>();
            for (String path : all) textures.add(path.toLowerCase(Locale.ROOT));
            // 12 is the length of "geometry.bin", so the path less that is the folder with its
            // trailing slash. The textures check ignores case.
            for (String path : all)
                if (LOOSE_GEO.matcher(path).matches()
                        && textures.contains(path.substring(0, path.length() - 12).toLowerCase(Locale.ROOT) + "textures.bin"))
                    main.add(path);
        }

        // Sorted so the car order does not depend on the collection's order.
        main.sort(null);
        return main;
    }

    /** Matches a path by the same rules as {@link #carPaths}. */
    private static Matcher geoMatch(String path) {
        // Tries GEO_NAME first, then LOOSE_GEO, then gives null, matching carPaths' preference.
        Matcher main = GEO_NAME.matcher(path);
        if (main.matches()) return main;
        Matcher loose = LOOSE_GEO.matcher(path);
        return loose.matches() ? loose : null;
    }

    static String carName(String path) {
        Matcher names = geoMatch(path);
        // Group 2 in upper case, so "mod/cars/mycar/geometry.bin" gives "MYCAR". A path that
        // matches neither pattern is returned unchanged.
        return names != null ? names.group(2).toUpperCase(Locale.ROOT) : path;
    }

    /** A converted car, its geometry and textures held in memory. */
    static final class Package {
        String car, manufacturer, title;
        byte[] geometry, script;
        byte[] logo;
        int logoWidth, logoHeight, logoFormat;
        byte[] textures;
    }

    /** Reads the files under the car's root, leaving out those that belong to other cars beneath it. */
    static Map<String, byte[]> carFiles(Map<String, File> input, String geometryPath) throws IOException {
        // The car's root is everything above binary/ when the path has one, otherwise the folder
        // above the car folder, otherwise the whole input.
        Matcher folder = BINARY_ROOT.matcher(geometryPath);
        Matcher levelRelative = geoMatch(geometryPath);
        String carRoot = folder.matches() ? folder.group(1)
                : levelRelative != null && levelRelative.group(1) != null ? levelRelative.group(1) : "";
        List<String> otherCarRoots = new ArrayList<>();
        // Neither this car nor one whose folder holds it is another car beneath it.
        for (String path : carPaths(input.keySet())) {
            // The folder of every other geometry file. This car's own root, or that of a folder
            // holding it, is a prefix of its path and so is not excluded.
            String root = path.substring(0, path.length() - 12);
            if (!geometryPath.startsWith(root)) otherCarRoots.add(root);
        }
        Map<String, byte[]> kept = new HashMap<>();
        for (Map.Entry<String, File> entry : input.entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(carRoot)) continue;
            // Files under another car's folder are left out, so a pack of several cars yields only
            // this car's files.
            if (otherCarRoots.stream().anyMatch(path::startsWith)) continue;
            kept.put(path, Files.readAllBytes(entry.getValue().toPath()));
        }
        return kept;
    }

    private static String findScript(Map<String, byte[]> input, String car) {
        // Scripts whose name contains "uninstall" are ignored. Among the rest, in sorted order, a
        // name containing the car name wins, then one containing "install", then a single
        // remaining script.
        Pattern script = Pattern.compile("(?:.*/)?([^/]+)\\.nfsms", Pattern.CASE_INSENSITIVE);
        List<String> found = new ArrayList<>();
        for (String path : input.keySet()) {
            Matcher name = script.matcher(path);
            if (name.matches() &&
                    !name.group(1).toLowerCase(Locale.ROOT).contains("uninstall")) found.add(path);
        }
        found.sort(null);
        String wanted = car.toLowerCase(Locale.ROOT);
        for (String path : found)
            if (path.substring(path.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT).contains(wanted)) return path;
        for (String path : found)
            if (path.substring(path.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT).contains("install")) return path;
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * Build the one car from its model, textures and script, or throw a
     * {@link Failure} naming why it cannot be.
     */
    static Package convert(Disc disc, Map<String, byte[]> input, String geometryPath,
            int maxTexturesKb, Consumer<String> log) throws Failure, IOException {
        // The length checks keep the name within the car table's 16-byte fields and the geometry
        // path within 32 bytes, each with room for a NUL.
        String car = carName(geometryPath);
        if (car.length() > 15 || ("CARS\\" + car + "\\GEOMETRY.BIN").length() > 31)
            throw new Failure(Failure.Reason.NAME_TOO_LONG, car);
        if (car.equals("")) throw new Failure(Failure.Reason.UNSUPPORTED, "a car named " + car);

        Package result = new Package();
        result.car = car;
        byte[] geometry = input.get(geometryPath);
        // The textures file is looked up beside the geometry, ignoring case.
        String texturesPath = geometryPath.substring(0, geometryPath.length() - 12) + "TEXTURES.BIN";
        byte[] textures = null;
        for (String key : input.keySet())
            if (key.equalsIgnoreCase(texturesPath)) textures = input.get(key);
        if (textures == null)
            throw new Failure(Failure.Reason.NO_CAR, "no TEXTURES.BIN beside " + geometryPath);

        // Solids convertSolid cannot read are dropped; conversion fails only when none remain.
        List<Solid> solids = new ArrayList<>();
        for (byte[] raw : readModSolids(geometry)) {
            Solid solid = convertSolid(raw, car);
            if (solid != null) solids.add(solid);
        }
        if (solids.isEmpty())
            throw new Failure(Failure.Reason.UNSUPPORTED, "no solid the converter knows in GEOMETRY.BIN");
        log.accept("geometry: " + solids.size() + " solids");

        // Here LODs are reduced before attachments are merged; fitGeometry runs the two in the
        // other order.
        reduceLods(solids, log);
        mergeAttachments(solids, log);
        // The stock geometry and textures files on the disc supply the container headers that the
        // new files copy.
        result.geometry = buildGeometry(solids, disc.load("CARS\\GALLARDO\\GEOMETRY.BIN"));

        List<Texture> parsed = readModTextures(textures);
        // maxTexturesKb is in KiB, so 1536 gives a budget of 1572864 bytes.
        shrinkTextures(parsed, maxTexturesKb * 1024, log);
        result.textures = buildTextures(parsed, disc.load("CARS\\GALLARDO\\TEXTURES.BIN"), car);

        result.manufacturer = "LAMBORGHINI";
        // A cartypeinfo file, when there is one, may name the manufacturer.
        String info = findFile(input, "cartypeinfo[^/]*\\.bin");
        // The cartypeinfo text is searched for the car's geometry path followed by NUL bytes and a
        // non-NUL run; that run becomes the manufacturer. Otherwise the default set above stays.
        if (info != null) {
            byte[] bytes = input.get(info);
            Matcher name = Pattern.compile(Pattern.quote(car) + "\\\\GEOMETRY\\.BIN\\x00+([^\\x00]+)").matcher(latin(bytes, 0, bytes.length));
            if (name.find()) result.manufacturer = name.group(1);
        }

        String scriptPath = findScript(input, car);
        if (scriptPath != null) result.script = input.get(scriptPath);

        // Model name and manufacturer come from the .end string files, English first.
        result.title = titleCase(car);
        // Any path ending in .end counts, whatever its folder, compared without regard to case.
        List<String> stringFiles = new ArrayList<>();
        for (String key : input.keySet())
            if (key.toLowerCase(Locale.ROOT).endsWith(".end")) {
                stringFiles.add(key);
            }
        stringFiles.sort(Comparator.comparing(
                (String path) -> !path.toLowerCase(Locale.ROOT).endsWith("english.end"))
                .thenComparing(path -> path));
        // A string naming the manufacturer found so far wins; otherwise the first
        // one found is a fallback, used only when there was no cartypeinfo file.
        Pattern carname = Pattern.compile("CARNAME_([A-Z0-9]+)_" + Pattern.quote(car) + "\\s+\"?([^\"\\r\\n]+)");
        // Matched lines are CARNAME_, a make in capitals and digits, an underscore, the car name,
        // whitespace, then the title up to a quote or line end; group 1 is the make and group 2
        // the title.
        String[] fromStrings = null, fallback = null;
        for (String string : stringFiles) {
            byte[] bytes = input.get(string);
            Matcher name = carname.matcher(latin(bytes, 0, bytes.length));
            while (fromStrings == null && name.find()) {
                if (name.group(1).equals(result.manufacturer)) {
                    fromStrings = new String[] {name.group(1), name.group(2)};
                } else if (fallback == null)
                    fallback = new String[] {name.group(1), name.group(2)};
            }
            if (fromStrings != null) break;
        }
        // The first other match is used only when no cartypeinfo file was found. With one, its
        // manufacturer and the default title stand.
        if (fromStrings == null && info == null) fromStrings = fallback;
        if (fromStrings != null) {
            result.manufacturer = fromStrings[0];
            result.title = fromStrings[1];
        }

        // The car's own logo: a 128-byte header followed by block-compressed pixels,
        // carried only in a format the Xbox side knows.
        String logoPath = findFile(input, Pattern.quote("SECONDARY_LOGO_" + car + ".DDS"));
        if (logoPath != null) {
            byte[] raw = input.get(logoPath);
            if (raw.length >= 128) {
                // DDS header: height at 12, width at 16, format tag at 84, pixels from 128. The
                // pixel length is the 4x4 block count times the block size, so a 128 by 64 DXT3
                // logo takes 32 * 16 * 16 = 8192 bytes.
                String format = latin(raw, 84, 4);
                int height = i32(raw, 12), width = i32(raw, 16);
                if (xboxFormat(format) >= 0) {
                    result.logo = sub(raw, 128, 128 + (width + 3) / 4 * ((height + 3) / 4) * blockSize(format));
                    result.logoWidth = width;
                    result.logoHeight = height;
                    result.logoFormat = xboxFormat(format);
                }
            }
        }
        return result;
    }

    /** True when the disc's global car list already names the car. */
    static boolean isStockCar(Disc disc, String car) throws Failure, IOException {
        // Unpacks the disc's global bundle and checks the car against its first STOCK_TYPES names.
        return carNames(jdlzDecode(disc.load("GLOBAL\\GLOBALB.LZC"))).contains(car);
    }

    /**
     * Replace a logo: the top four bits of each ARGB pixel are packed into 4x4
     * blocks of 16 bytes, four rows of 4-bit alpha followed by two colour words
     * set to 0xffff.
     */
    static void setLogo(Package target, int[] pixels32, int width, int height) {
        // Width and height are taken in whole blocks; rows and columns beyond a multiple of four
        // are dropped.
        byte[] blocks = new byte[width / 4 * (height / 4) * 16];
        int offset = 0;
        for (int rowStart = 0; rowStart + 4 <= height; rowStart += 4)
            for (int columnStart = 0; columnStart + 4 <= width; columnStart += 4) {
                for (int row = 0; row < 4; row++) {
                    // Each pixel's top four alpha bits become one nibble, with the leftmost pixel
                    // lowest; alpha 0x80 gives 8.
                    int packed = 0;
                    for (int column = 0; column < 4; column++)
                        packed |= ((pixels32[(rowStart + row) * width + columnStart + column] >>> 28)) << (4 * column);
                    put16(blocks, offset + row * 2, packed);
                }
                // Both colour endpoints are 0xFFFF and every index stays 0, so every texel is
                // white, with alpha from the nibbles.
                put16(blocks, offset + 8, 0xffff);
                put16(blocks, offset + 10, 0xffff);
                offset += 16;
            }
        target.logo = blocks;
        target.logoWidth = width;
        target.logoHeight = height;
        target.logoFormat = xboxFormat("DXT3");
    }

    static String logoFile(String car) {
        // Eight lower-case hex digits of the logo name's hash; a hash of 0x0000ABCD gives
        // name_0000abcd.dxt.
        return String.format("name_%08x.dxt", bhash("SECONDARY_LOGO_" + car));
    }

    /**
     * Build the output from the kept cars: a car the game already lists replaces
     * its files, any other is added to the global files and the attribute vaults.
     */
    static Built build(Disc disc, List<Kept> cars, File output,
            Consumer<String> log) throws Failure, IOException {
        Built built = new Built();
        // The global bundle is unpacked once, and its names decide which cars replace stock ones.
        byte[] global = jdlzDecode(disc.load("GLOBAL\\GLOBALB.LZC"));
        List<String> retail = carNames(global);
        List<Kept> addOns = new ArrayList<>();
        Map<String, Object> files = new LinkedHashMap<>();
        Map<String, String> copies = new LinkedHashMap<>();
        // Every car's geometry and texture files are listed for the archive, whether the car is
        // new or replaces a stock one.
        for (Kept car : cars) {
            if (retail.contains(car.car)) {
                built.replaced.add(car.car);
            } else {
                addOns.add(car);
                built.addons.add(car.car);
            }
            files.put("CARS\\" + car.car + "\\GEOMETRY.BIN", car.geometry);
            files.put("CARS\\" + car.car + "\\TEXTURES.BIN", car.textures);
        }
        if (addOns.size() > MAX_ADDONS)
            throw new Failure(Failure.Reason.UNSUPPORTED, "more than 150 add-on cars");
        // The global tables, vaults and memory file are touched only when there are add-ons;
        // replacing cars only swap their files.
        if (!addOns.isEmpty()) {
            byte[] patched = patchGlobal(global, addOns, log);
            byte[] lzc = jdlzEncode(patched);
            // The packed bundle is decoded again and compared, so an encoding that does not decode
            // back stops the build here.
            if (!Arrays.equals(jdlzDecode(lzc), patched))
                throw new IllegalStateException("JDLZ encoder failed its round trip");
            Vault vault = new Vault(disc.load("GLOBAL\\ATTRIBUTES.BIN"));
            Vault front = new Vault(disc.load("GLOBAL\\FE_ATTRIB.BIN"));
            // The frontend vault shares the main vault's class layouts and type names, so frontend
            // fields resolve through them.
            front.classes = vault.classes;
            front.typeNames = vault.typeNames;
            StringBuilder strings = new StringBuilder();
            for (Kept car : addOns) {
                String key = car.car.toLowerCase(Locale.ROOT);
                // The car's script runs before the defaults below, so nodes it creates are kept
                // and only missing ones are cloned from the donor.
                if (car.script != null) applyScript(vault, front, car.script, log);
                // A car without its own ecar record gets a copy of gallardo's,
                // with the wheels placed where its geometry has them.
                if (!vault.has("ecar", key)) {
                    // A cloned ecar node keeps the donor's wheel values unless measureWheels
                    // returns plausible ones from the built geometry.
                    vault.cloneNode("ecar", "gallardo", key, null);
                    WheelPlaces wheels = measureWheels(
                            readBuiltSolids(Files.readAllBytes(car.geometry.toPath())));
                    if (wheels != null) {
                        vault.setWheels(key, wheels);
                        log.accept(String.format(Locale.ROOT,
                                "%s: wheels at x %.3f, %.3f, y %.3f, %.3f, radius %.3f",
                                car.car, wheels.frontX, wheels.rearX,
                                wheels.frontY, wheels.rearY, wheels.radius));
                    }
                }
                // The pvehicle node's frontend member points its Collection at the car's frontend
                // node, and the node's model fields get the car name.
                if (!vault.has("pvehicle", key)) vault.cloneNode("pvehicle", "gallardo", key, null);
                if (!front.has("frontend", key)) front.cloneNode("frontend", "gallardo", key, null);
                vault.setValue("pvehicle", key, "frontend", 0, "Collection", key);
                vault.setModel(key, car.car);
                // The text at offset 24 of the frontend layout block is set to the car name.
                // setMake returns the make actually stored, which forms part of the car's CARNAME
                // string key.
                front.setLayoutText("frontend", key, 24, car.car);
                String name = front.setMake(key, car.manufacturer);
                // The new car's vinyl files become aliases of the donor's, added to the index
                // without copying any data.
                copies.put("CARS\\" + car.car + "\\VINYLS.BIN", "CARS\\GALLARDO\\VINYLS.BIN");
                copies.put("CARS\\" + car.car + "\\PREVINYL.BIN", "CARS\\GALLARDO\\PREVINYL.BIN");
                // The logo tuple is hash, width, height and format, or four zeros when the car has
                // no logo.
                String logoTuple = "0 0 0 0";
                if (car.logo != null) {
                    built.files.put(logoFile(car.car), car.logo);
                    logoTuple = String.format(Locale.ROOT, "%08x %d %d %d",
                            bhash("SECONDARY_LOGO_" + car.car), car.logoWidth, car.logoHeight, car.logoFormat);
                }
                // Each cars.txt line holds the node key twice, the hash of CARNAME_<make>_<car>,
                // the logo tuple and the title.
                strings.append(String.format(Locale.ROOT, "%08x %08x %08x %s %s\n",
                        attribKey(key), attribKey(key), bhash("CARNAME_" + name + "_" + car.car),
                        logoTuple, car.title));
            }
            byte[] attributes = vault.write();
            // The memory file gets the new attributes and the packed bundle in place of the stock
            // blocks keyed by those names' hashes.
            Map<Integer, byte[]> replacements = new HashMap<>();
            replacements.put(bhash("GLOBAL\\ATTRIBUTES.BIN"), attributes);
            replacements.put(bhash("GLOBAL\\GLOBALB.LZC"), lzc);
            byte[] memory = rebuildMemoryFile(disc.load("GLOBAL\\GLOBALMEMORYFILE.BIN"), replacements);
            // The global files are listed first, then the cars' files.
            Map<String, Object> allFiles = new LinkedHashMap<>();
            allFiles.put("GLOBAL\\GLOBALB.LZC", lzc);
            allFiles.put("GLOBAL\\GLOBALB.BUN", patched);
            allFiles.put("GLOBAL\\ATTRIBUTES.BIN", attributes);
            allFiles.put("GLOBAL\\GLOBALMEMORYFILE.BIN", memory);
            allFiles.put("GLOBAL\\FE_ATTRIB.BIN", front.write());
            allFiles.putAll(files);
            built.files.put("cars.txt", latin(strings.toString()));
            built.files.put("car_types.txt", latin((addOns.size() + FIRST_ADDON_TYPE) + "\n"));
            files = allFiles;
        }
        buildZdir(disc, files, copies, output, built);
        return built;
    }

    /** Rounds value up to a multiple of alignment, which is a power of two. */
    private static int align(int value, int alignment) {
        // + binds tighter than &, so this computes (value + alignment - 1) & ~(alignment - 1):
        // align(13, 16) = 16 and align(32, 16) = 32.
        return value + alignment - 1 & ~(alignment - 1);
    }

    /** The smallest exponent whose power of two is at least value. */
    private static int ilog2(int value) {
        int exponent;
        // ilog2(256) = 8, ilog2(100) = 7 and ilog2(1) = 0.
        for (exponent = 0; 1 << exponent < value; exponent++) {}
        return exponent;
    }

    private static long pair(int high, int low) {
        // The low word is masked so its sign does not fill the high half. Vault keys its maps with
        // (class, id) or (class, node) pairs built this way.
        return low & 0xffffffffL | (long) high << 32;
    }

    private static int to565(double red, double green, double blue) {
        // Truncates each channel to 5, 6 and 5 bits, so (255, 128, 0) gives 0xF800 | 0x0400 =
        // 0xFC00.
        return (int) red >> 3 << 11 | (int) green >> 2 << 5 | (int) blue >> 3;
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class VltClass {
        /**
         * Size in bytes of the class's layout block, which cloneNode copies along with each node.
         */
        int layout;
        /**
         * Maps a field id to {type key, offset, size, the u16 at 12, flags}. Flag bit 1 marks an
         * array, and bit 2 a field held in the layout block.
         */
        final Map<Integer, int[]> fields = new HashMap<>();
    }

    /** A vault file: the bin blob and the vlt chunks (NtaD, NpxE, NrtP), with the nodes added to them. */
    private static final class Vault {
        /**
         * The file's first 128 bytes; write copies them with new sizes and offsets.
         */
        final byte[] head;
        /**
         * The bin part, which grows as values and texts are copied to its end.
         */
        final Buf bin;
        /**
         * {magic, offset, size} of each vlt chunk in file order; write rebuilds the chunks in the
         * same order.
         */
        final List<int[]> order = new ArrayList<>();  // magic, offset, size
        final byte[] vlt;
        final int datAt;
        final int datSize;
        final int dataEnd;
        final List<int[]> rows = new ArrayList<>();     // key, kind, 0, size, data offset
        /** Rows for cloned nodes, laid out as in rows. */
        final List<int[]> newRows = new ArrayList<>();
        final List<int[]> ptrs = new ArrayList<>();     // address, kind, block, target
        /** Pointers stored in the vlt, by address. */
        final Map<Integer, int[]> fixVlt = new HashMap<>();
        /**
         * Bin pointers by address: the original ones plus those that copy and setText add.
         */
        final Map<Integer, int[]> binFix = new HashMap<>();
        /**
         * New pointers, written after their blocks' old entries; newFixVltAt indexes the vlt ones
         * by address.
         */
        final List<int[]> newFixVlt = new ArrayList<>();
        final List<int[]> newFixBin = new ArrayList<>();
        final Map<Integer, int[]> newFixVltAt = new HashMap<>();
        /**
         * Bytes of cloned nodes; vlt addresses from dataEnd on refer into this buffer.
         */
        final Buf newVlt = new Buf();
        Map<Long, VltClass> unused;
        Map<Integer, VltClass> classes = new HashMap<>();
        /** Type names by key, found in the bin. */
        Map<Integer, String> typeNames = new HashMap<>();
        /** (class, field) -> member alignment. */
        final Map<Long, Integer> aligns = new HashMap<>();
        /** (class, node) -> offset of the node in the vlt. */
        final Map<Long, Integer> colls = new HashMap<>();

        Vault(byte[] b) {
            // Header words: bin size at 20, vlt size at 24, bin offset at 28 and vlt offset at 32.
            head = Arrays.copyOf(b, 128);
            int binSize = i32(b, 20);
            int vltSize = i32(b, 24);
            bin = new Buf(sub(b, i32(b, 28), binSize + i32(b, 28)));
            vlt = sub(b, i32(b, 32), vltSize + i32(b, 32));

            int ntad = -1;
            int size = 0;
            int npxe = -1;
            int nrtp = -1;
            int nsize = 0;
            int owner = -1;
            // Walks the vlt chunks, each a magic and a total size that includes its header. A size
            // below 8 ends the walk.
            for (int at = 0; at + 8 <= vlt.length; ) {
                int magic = i32(vlt, at);
                int chunk = i32(vlt, at + 4);
                if (chunk < 8) break;
                order.add(new int[]{magic, at, chunk});
                if (magic == fourcc("NtaD")) {
                    ntad = at;
                    size = chunk;
                } else if (magic == fourcc("NpxE")) {
                    npxe = at;
                } else if (magic == fourcc("NrtP")) {
                    nrtp = at;
                    nsize = chunk;
                }
                at += chunk;
            }
            if (ntad < 0 || npxe < 0 || nrtp < 0) throw new IllegalArgumentException("not a vault");
            datAt = ntad;
            datSize = size;
            dataEnd = datAt + datSize;
            // NpxE holds the row count at 8, then 20-byte rows from 12.
            int count = i32(vlt, npxe + 8);
            for (int i = 0; i < count; i++) {
                int rowAt = npxe + 12 + 20 * i;
                int[] row = new int[5];
                for (int c = 0; c < 5; c++) row[c] = i32(vlt, rowAt + 4 * c);
                rows.add(row);
            }
            // NrtP holds 12-byte entries from 8, each an address, a u16 kind, a u16 block and a
            // target.
            for (int i = 0; i < (nsize - 8) / 12; i++) {
                int at = nrtp + 8 + 12 * i;
                ptrs.add(new int[]{i32(vlt, at), u16(vlt, at + 4), u16(vlt, at + 6), i32(vlt, at + 8)});
            }
            // Kind 2 starts a block (0 = vlt pointers, else bin pointers); kind 0 ends the list.
            Map<Integer, int[]> own = new HashMap<>();
            for (int[] p : ptrs) {
                if (p[1] == 2) {
                    owner = p[2];
                } else if (p[1] == 0) {
                    break;
                } else {
                    (owner == 0 ? fixVlt : own).put(p[0], p);
                }
            }
            // Pointers of non-zero blocks are bin pointers; those of block 0 live in the vlt.
            binFix.putAll(own);
            // Every word::word name in the bin's text is keyed by its attribKey, so setValue can
            // look up a field's type name.
            Matcher names = TYPE_NAME.matcher(latin(bin.a, 0, bin.n));
            while (names.find()) typeNames.put(attribKey(names.group()), names.group());
            // Class rows give field layouts; collection rows give node offsets.
            for (int[] r : rows) {
                if (r[1] == CLASS_ROW) {
                    // Class row: the class key at 0, the field count at 8, a pointer at 12 to the
                    // field records in the bin, and the layout size at 16.
                    int cls = i32(vlt, r[4]);
                    int n = i32(vlt, r[4] + 8);
                    VltClass vclass = new VltClass();
                    vclass.layout = i32(vlt, r[4] + 16);
                    int fa = fixVlt.get(r[4] + 12)[3];
                    for (int j = 0; j < n; j++) {
                        int[] field = new int[5];
                        // 16-byte field records: id, type key at 4, offset at 8, size at 10, a u16
                        // at 12, flags at 14 and the alignment exponent at 15, so an exponent of 4
                        // gives 16.
                        int at = fa + j * 16;
                        int id = i32(bin.a, at);
                        field[0] = i32(bin.a, at + 4);
                        field[1] = u16(bin.a, at + 8);
                        field[2] = u16(bin.a, at + 10);
                        field[3] = u16(bin.a, at + 12);
                        field[4] = bin.a[at + 14] & 0xff;
                        vclass.fields.put(id, field);
                        aligns.put(pair(cls, id), 1 << (bin.a[at + 15] & 0xff));
                    }
                    classes.put(cls, vclass);
                } else if (r[1] == COLL_ROW) {
                    // Node row: the node key at 0 and the class key at 4 of the node. colls maps
                    // that pair to the node's vlt offset.
                    colls.put(pair(i32(vlt, r[4] + 4), i32(vlt, r[4])), r[4]);
                }
            }
        }

        boolean has(String cls, String node) {
            // Tests existence by the attribKeys of class and node name, covering nodes cloned in
            // this session too.
            return colls.containsKey(pair(attribKey(cls), attribKey(node)));
        }

        /** The fixup for a vlt address, preferring the ones added here. */
        private int[] allFix(int ref) {
            int[] n = newFixVltAt.get(ref);
            return n != null ? n : fixVlt.get(ref);
        }

        /** Bytes at a vlt address, from the original data or the added nodes. */
        private byte[] read(int at, int size) {
            // An address at or past dataEnd lies in newVlt, which write places right after the
            // original NtaD payload.
            return at >= dataEnd ? Arrays.copyOfRange(newVlt.a, at - dataEnd, at - dataEnd + size)
                    : Arrays.copyOfRange(vlt, at, at + size);
        }

        private void write(int at, byte[] value) {
            if (at >= dataEnd) {
                System.arraycopy(value, 0, newVlt.a, at - dataEnd, value.length);
            } else {
                System.arraycopy(value, 0, vlt, at, value.length);
            }
        }

        /** Records a new vlt pointer; the first one at an address wins lookups. */
        private void addFixVlt(int[] f) {
            newFixVlt.add(f);
            // putIfAbsent keeps the first pointer recorded at an address for lookups; every
            // pointer is still written.
            newFixVltAt.putIfAbsent(f[0], f);
        }

        /** Copies bin bytes to a new 16-aligned place at the end, with the pointers inside them. */
        private int copy(int binAt, int size) {
            // The copy starts at the next 16-byte boundary. The source bytes are read out before
            // being added, because adding may replace bin.a.
            int out = align(bin.n, 16);
            bin.zeros(out - bin.n);
            bin.add(Arrays.copyOfRange(bin.a, binAt, binAt + size));
            // Pointers inside the copied range are found at 4-byte steps and duplicated at the
            // same relative positions.
            for (int at = binAt; at < binAt + size; at += 4) {
                int[] f = binFix.get(at);
                if (f != null) {
                    int[] n = new int[]{out + at - binAt, f[1], f[2], f[3]};
                    newFixBin.add(n);
                    binFix.put(n[0], n);
                }
            }
            return out;
        }

        /**
         * Clones a node of a class under a new name, copying its out-of-line values in the bin.
         * If newKlass is given, its key replaces the one at offset 8 of the node.
         */
        void cloneNode(String klass, String name, String newName, String newKlass) {
            int cls = attribKey(klass);
            int node = colls.get(pair(cls, attribKey(name)));
            // Node header: key at 0, class key at 8, field count at 20, a count at 24 of 4-byte
            // words before the field array, and the layout pointer at 28. Field entries are 12
            // bytes.
            byte[] hdr = read(node, 32);
            int fields = i32(hdr, 20);
            int flags = i32(hdr, 24) & 0xffff;
            VltClass vclass = classes.get(cls);
            int array = 32 + flags * 4;
            int size = array + fields * 12;
            byte[] out = read(node, size);
            put32(out, 0, attribKey(newName));
            if (newKlass != null) put32(out, 8, attribKey(newKlass));
            // New nodes start on 8-byte boundaries in newVlt, and base is the address each will
            // have.
            newVlt.zeros(align(newVlt.n, 8) - newVlt.n);
            int base = dataEnd + newVlt.n;

            // The layout block is copied in the bin along with its pointers, and the copy's
            // pointer is recorded at offset 28 of the new node.
            int[] lay = allFix(node + 28);
            if (lay != null) {  // the layout block is copied with the node
                int value = copy(lay[3], vclass.layout);
                int[] f = {base + 28, lay[1], lay[2], value};
                addFixVlt(f);
            }
            for (int i = 0; i < fields; i++) {
                int at = array + 12 * i;
                int id = i32(out, at);
                int fieldFlags = u16(out, at + 10);
                int[] ref = allFix(node + array + 12 * i + 4);
                int[] slot = vclass.fields.get(id);
                // Inline values (flag 0x20) are already in the copied node. Fields with no pointer
                // or no class definition get no bin copy.
                if (ref == null || (fieldFlags & 0x20) != 0 || slot == null) continue;
                Integer align = aligns.get(pair(cls, id));
                // Each out-of-line value gets its own bin copy, so later edits to the clone do not
                // touch the source node.
                int value = copy(ref[3], valueSize(ref[3], slot, align == null ? 4 : align));
                int[] f = {base + at + 4, ref[1], ref[2], value};
                addFixVlt(f);
            }

            newVlt.add(out);
            // The new row is keyed by the attribKey of "%08x/name", e.g. "0000abcd/mycar" for
            // class key 0x0000abcd, and carries the node's size and address.
            newRows.add(new int[]{attribKey(String.format("%08x/%s", cls, newName)), COLL_ROW,
                    0, size, base});
            // Registering the node lets has, fieldPlace and later clones find it.
            colls.put(pair(cls, attribKey(newName)), base);
        }

        /** Bytes a value takes; an array is a header plus count times element size. */
        private int valueSize(int at, int[] slot, int member) {
            if ((slot[4] & 1) != 0) {
                // An array takes a header of 8 bytes rounded up to the member alignment, plus the
                // count (u16 at 2) times the element size (u16 at 4). 4 items of 16 bytes with
                // alignment 16 take 16 + 64 = 80 bytes.
                return align(8, member) + u16(bin.a, at + 2) * u16(bin.a, at + 4);
            }
            // A scalar takes the size given in its field record.
            return slot[2];
        }

        /** Where a field of a node sits: in the bin, inline in the vlt, or nowhere. */
        Place fieldPlace(String klass, String name, String field, int index) {
            int cls = attribKey(klass);
            int id = attribKey(field);
            int[] slot = classes.get(cls).fields.get(id);
            Place p = new Place();
            p.def = slot;
            // An unknown field returns a Place whose def is null, which setValue reports.
            if (slot == null) return p;
            int node = colls.get(pair(cls, attribKey(name)));

            byte[] head = read(node + 20, 8);
            int fields = i32(head, 0);
            // The field array starts past the 32-byte header and the 4-byte words counted at 24.
            int array = node + 32 + (i32(head, 4) & 0xffff) * 4;
            Integer a = aligns.get(pair(cls, id));
            int member = a == null ? 4 : a;
            // Layout fields sit at their offset inside the node's layout block, and arrays among
            // them are indexed from there.
            if ((slot[4] & 2) != 0) {
                int[] ref = allFix(node + 28);
                if (ref == null) return p;
                p.bin = (slot[4] & 1) != 0 ? arrayItem(ref[3] + slot[1], index, member) : ref[3] + slot[1];
                return p;
            }
            for (int i = 0; i < fields; i++) {
                int at = array + 12 * i;
                byte[] item = read(at, 12);
                if (i32(item, 0) == id) {
                    if ((u16(item, 10) & 0x20) != 0) {  // value held inline in the node
                        p.inline = at + 4;
                        return p;
                    }
                    // Otherwise the field entry's pointer leads to the value in the bin.
                    int[] ref = allFix(at + 4);
                    if (ref == null) return p;
                    p.bin = (slot[4] & 1) != 0 ? arrayItem(ref[3], index, member) : ref[3];
                    return p;
                }
            }
            return p;
        }

        private int arrayItem(int address, int index, int member) {
            int capacity = u16(bin.a, address);
            int count = u16(bin.a, address + 2);
            int item = u16(bin.a, address + 4);
            // An index at or past the count gives -1, which setValue reports as not in this node.
            if (index >= count) return -1;
            if (index >= capacity) put16(bin.a, address, index + 1);
            // Items follow the header rounded up to the member alignment, so index 2 of 16-byte
            // items with alignment 4 lies at 8 + 32.
            return address + align(8, member) + index * item;
        }

        /** Sets a field, or a member of it; returns an error text, or null when it was written. */
        String setValue(String klass, String name, String field, int index, String member, String value) {
            Place p = fieldPlace(klass, name, field, index);
            if (p.def == null) return "no such field";
            // fieldPlace found the field's definition but no storage for it in this node.
            if (p.bin < 0 && p.inline < 0) return "not in this node";
            int offset;
            byte[] packed;
            if (member != null) {
                Integer m = MEMBERS.get(member);
                if (m == null) return "unknown member " + member;
                offset = m;
                // Collection and Class members hold keys and are packed with attribKey; all other
                // members are floats.
                if (!member.equals("Collection") && !member.equals("Class")) {
                    packed = packFloat(value);
                } else {
                    packed = ints(attribKey(value));
                }
            } else {
                // Whole-field writes use the field's type name and size. An unknown type name
                // gives "", and then only 0x-prefixed text packs.
                String type = typeNames.get(p.def[0]);
                packed = packScalar(value, type == null ? "" : type, p.def[2]);
                offset = 0;
            }
            if (packed == null) return "value " + value;
            if (p.inline >= 0) {
                write(p.inline + offset, packed);
            } else {
                System.arraycopy(packed, 0, bin.a, p.bin + offset, packed.length);
            }
            return null;
        }

        /** Points a text in a node's layout block at a new string. */
        void setLayoutText(String klass, String node, int offset, String value) {
            int nodeAt = colls.get(pair(attribKey(klass), attribKey(node)));
            setText(allFix(nodeAt + 28)[3] + offset, value);
        }

        /** Writes the model's keys and name text into the pvehicle MODEL field. */
        void setModel(String node, String name) {
            int at = fieldPlace("pvehicle", node, "MODEL", 0).bin;
            long key = stringKey64(name);
            put32(bin.a, at, (int) key);
            put32(bin.a, at + 4, (int) (key >>> 32));
            put32(bin.a, at + 8, attribKey(name));
            setText(at + 12, name);
        }

        /** Sets the frontend make byte, keeping the old one or falling back to Lamborghini; returns the make. */
        String setMake(String node, String make) {
            int at = allFix(colls.get(pair(attribKey("frontend"), attribKey(node))) + 28)[3] + MAKE_OFFSET;
            int index = makeIndex(make);
            if (index <= 0) index = bin.a[at] & 0xff;
            if (index <= 0 || index >= MAKES.length) index = makeIndex("LAMBORGHINI");
            bin.a[at] = (byte) index;
            return MAKES[index];
        }

        /** Sets the four tire offsets, radius and skid width; a negative side offset keeps its sign. */
        void setWheels(String node, WheelPlaces w) {
            for (int i = 0; i < 4; i++) {
                int at = fieldPlace("ecar", node, "TireOffsets", i).bin;
                if (at < 0) continue;
                boolean front = i < 2;
                float sign = f32(bin.a, at + 4);
                putF(bin.a, at, (float) (front ? w.frontX : w.rearX));
                putF(bin.a, at + 4, (float) (sign < 0 ? -(front ? w.frontY : w.rearY) : front ? w.frontY : w.rearY));
                putF(bin.a, at + 12, (float) w.radius);
                int skid = fieldPlace("ecar", node, "TireSkidWidth", i).bin;
                if (skid >= 0) putF(bin.a, skid, (float) w.width);
            }
        }

        /** Appends a text to the bin and points the bin address at it. */
        private void setText(int at, String value) {
            int[] f = {at, 3, 1, bin.n};
            bin.add(latin(value + "\0"));
            newFixBin.removeIf(g -> g[0] == at);
            newFixBin.add(f);
            binFix.put(at, f);
        }

        byte[] write() {
            Buf tail = new Buf();
            for (int[] b : order) {
                if (b[0] == fourcc("NtaD")) {
                    int binPart = datSize - 8 + newVlt.n;
                    int total = align(8 + binPart, 16);
                    tail.add(ints(b[0], total)).add(vlt, datAt + 8, datSize - 8)
                            .add(newVlt.a, 0, newVlt.n).zeros(total - 8 - binPart);
                } else if (b[0] == fourcc("NpxE")) {
                    Buf npxe = new Buf();
                    npxe.add(ints(rows.size() + newRows.size()));
                    for (int[] r : rows) npxe.add(ints(r));
                    for (int[] r : newRows) npxe.add(ints(r));
                    int textStart = b[1] + 12 + 20 * rows.size();
                    int textSize = b[1] + b[2] - textStart;
                    int total = align(8 + npxe.n + textSize, 16);
                    tail.add(ints(b[0], total)).add(npxe.a, 0, npxe.n)
                            .add(vlt, textStart, textSize).zeros(total - 8 - npxe.n - textSize);
                } else if (b[0] == fourcc("NrtP")) {
                    Buf nrtp = new Buf();
                    int owner = -1;
                    for (int[] p : ptrs) {
                        if (p[1] == 2) {
                            if (owner >= 0) putFixes(nrtp, owner);
                            owner = p[2];
                        } else if (p[1] == 0) {
                            if (owner >= 0) putFixes(nrtp, owner);
                            owner = -1;
                        }
                        putFix(nrtp, p);
                    }
                    int written = align(8 + nrtp.n, 16);
                    tail.add(ints(b[0], written)).add(nrtp.a, 0, nrtp.n)
                            .zeros(written - 8 - nrtp.n);
                } else {
                    tail.add(vlt, b[1], b[2]);
                }
            }
            int bins = align(128 + bin.n, 128);
            byte[] h = head.clone();
            put32(h, 20, bin.n);
            put32(h, 24, tail.n);
            put32(h, 28, 128);
            put32(h, 32, bins);
            Buf out = new Buf();
            out.add(h).add(bin.a, 0, bin.n).zeros(bins - 128 - bin.n).add(tail.a, 0, tail.n);
            out.zeros(align(out.n, 128) - out.n);
            return out.bytes();
        }

        private void putFixes(Buf out, int ref) {
            for (int[] f : ref == 0 ? newFixVlt : newFixBin) putFix(out, f);
        }

        private static void putFix(Buf out, int[] f) {
            byte[] b = new byte[12];
            put32(b, 0, f[0]);
            put16(b, 4, f[1]);
            put16(b, 6, f[2]);
            put32(b, 8, f[3]);
            out.add(b);
        }
    }

    private static final class Place {
        int[] def;
        int bin = -1;     // bin offset of the value, or -1
        int inline = -1;  // vlt offset of a value held inline in the node, or -1
    }

    /** A game disc, opened either as an Xbox disc image or as an extracted folder. Files are
     * found through their ZDIR.BIN records and read out of the ZZDATA archives. */
    static final class Disc implements AutoCloseable {
        // candidate offsets of the game partition inside an image
        private static final long[] PARTITIONS = {0L, 405798912L, 265879552L, 34078720L};
        final Map<Integer, int[]> recs = new TreeMap<>(
            (a, b) -> Integer.compareUnsigned(a, b));
        private final File folder;                 // the NFS folder; null when opened as an image
        private final RandomAccessFile iso;
        private long base;                          // partition offset when image-backed
        // NFS file name -> {start sector, size}
        private final Map<String, long[]> nfs = new HashMap<>();

        Disc(File disc) throws IOException {
            byte[] zdir;
            if (disc.isDirectory()) {
                iso = null;
                folder = child(disc, "NFS");
                File[] files = folder == null ? null : folder.listFiles();
                if (files == null) throw new IOException("no NFS folder in " + disc);
                for (File f : files) this.nfs.put(f.getName().toUpperCase(Locale.ROOT),
                    new long[]{0, f.length()});
                zdir = readAll(child(folder, "ZDIR.BIN"));
            } else {
                folder = null;
                iso = new RandomAccessFile(disc, "r");
                byte[] head = new byte[28];
                boolean found = false;
                for (long off : PARTITIONS) {
                    if (off + 65536 + head.length > iso.length()) continue;
                    iso.seek(off + 65536);
                    iso.readFully(head);
                    if (latin(head, 0, 20).equals("MICROSOFT*XBOX*MEDIA")) {
                        base = off;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    iso.close();
                    throw new IOException(disc + " is not an Xbox disc image");
                }
                // header+20 is the root directory's sector and +24 its byte size
                long rootStart = i32(head, 20) & 0xFFFFFFFFL;
                int rootSize = i32(head, 24);
                long[] nfsEntry = dir(rootStart, rootSize).get("NFS");
                if (nfsEntry == null) {
                    iso.close();
                    throw new IOException("no NFS folder in " + disc);
                }
                nfs.putAll(dir(nfsEntry[0], (int) nfsEntry[1]));
                long[] zdirEntry = nfs.get("ZDIR.BIN");
                if (zdirEntry == null) {
                    iso.close();
                    throw new IOException("no ZDIR.BIN in " + disc);
                }
                zdir = read(zdirEntry[0], (int) zdirEntry[1]);
            }
            for (int o = 0; o + 24 <= zdir.length; o += 24) {
                int[] r = new int[6];
                for (int f = 0; f < 6; f++) r[f] = i32(zdir, o + f * 4);
                recs.put(r[0], r);
            }
        }

        private static File child(File dir, String name) {
            File[] kids = dir.listFiles();
            if (kids != null) for (File kid : kids) if (kid.getName().equalsIgnoreCase(name)) return kid;
            return null;
        }

        private static byte[] readAll(File file) throws IOException {
            if (file == null) throw new IOException("a game file is missing");
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] data = new byte[(int) raf.length()];
                raf.readFully(data);
                return data;
            }
        }

        /** Reads size bytes from a sector of the game partition. */
        private byte[] read(long lba, int size) throws IOException {
            byte[] out = new byte[size];
            iso.seek(base + lba * 2048);
            iso.readFully(out);
            return out;
        }

        /** Directory table -> name -> {start sector, size}. Each entry holds its left and right
         * child (in 4-byte units, 0 = none, 0xFFFF on the left = empty) at +0 and +2, the start
         * sector at +4, the size at +8, the name length at +13 and the name at +14. */
        private Map<String, long[]> dir(long lbaStart, int size) throws IOException {
            Map<String, long[]> out = new HashMap<>();
            walk(read(lbaStart, size), 0, out, 0);
            return out;
        }

        private static void walk(byte[] d, int node, Map<String, long[]> out, int depth) {
            int o = node * 4;
            if (o + 14 > d.length || depth > 64) return;
            int lh = u16(d, o), rh = u16(d, o + 2);
            int nameSize = d[o + 13] & 0xFF;
            if (lh == 65535) return;
            String name = latin(d, o + 14, nameSize).toUpperCase(Locale.ROOT);
            long lba = i32(d, o + 4) & 0xFFFFFFFFL;
            out.put(name, new long[]{lba, i32(d, o + 8) & 0xFFFFFFFFL});
            if (lh != 0) walk(d, lh, out, depth + 1);
            if (rh != 0) walk(d, rh, out, depth + 1);
        }

        long archiveSize(int i) {
            long[] e = nfs.get("ZZDATA" + i + ".BIN");
            return e == null ? -1 : e[1];
        }

        /** The raw bytes of a file by its name, looked up through its ZDIR.BIN record. */
        byte[] load(String fileName) throws IOException {
            int[] rec = recs.get(bhash(fileName));
            if (rec == null) throw new IOException("no " + fileName + " in the game's files");
            long offset = (rec[2] & 0xFFFFFFFFL) * 2048;
            if (iso != null) {
                long[] packet = nfs.get("ZZDATA" + rec[1] + ".BIN");
                if (packet == null) throw new IOException("no archive " + rec[1]);
                return read(packet[0] + offset / 2048, rec[4]);
            }
            File packet = child(folder, "ZZDATA" + rec[1] + ".BIN");
            if (packet == null) throw new IOException("no archive " + rec[1]);
            try (RandomAccessFile raf = new RandomAccessFile(packet, "r")) {
                byte[] out = new byte[rec[4]];
                raf.seek(offset);
                raf.readFully(out);
                return out;
            }
        }

        @Override
        public void close() throws IOException {
            if (iso != null) iso.close();
        }
    }

    private static final class Buf {
        byte[] a;
        int n;

        Buf() {
            this(new byte[256], 0);
        }

        Buf(byte[] start) {
            this(start, start.length);
        }

        /** A buffer whose first n bytes are already written. */
        private Buf(byte[] a, int n) {
            this.a = a;
            this.n = n;
        }

        private void room(int more) {
            if (n + more > a.length)
                a = Arrays.copyOf(a, Math.max(a.length * 2, n + more));
        }

        Buf add(byte[] bytes) {
            return add(bytes, 0, bytes.length);
        }

        Buf add(byte[] src, int from, int length) {
            room(length);
            System.arraycopy(src, from, a, n, length);
            n += length;
            return this;
        }

        Buf zeros(int length) {
            if (length <= 0) return this;
            room(length);
            Arrays.fill(a, n, n + length, (byte) 0);
            n += length;
            return this;
        }

        byte[] bytes() {
            return Arrays.copyOf(a, n);
        }
    }

    /** Quadric-error edge-collapse decimation of a mesh of 32-byte vertices (position at 0,
     * UV at 12, normal at 20) and triangle indices. Each collapse moves one vertex onto a
     * neighbour; positions never move. */
    private static final class Decimator {
        final int n;
        final int[] tri;             // 3 vertex ids per triangle, rewritten in place
        final double[] pos;          // 3 per vertex - never modified
        final double[] normal;       // 3 per vertex, as stored
        final double[] uv;           // 2 per vertex
        final double[] q;            // 10 per vertex, accumulated from all adjacent faces
        final int[] version;         // bumped when a vertex absorbs a collapse; older queue entries are stale
        final boolean[] deadVert;
        final boolean[] border;      // on an edge used by only one triangle
        final boolean[] deadTri;
        final List<List<Integer>> adj = new ArrayList<>();   // triangles touched, incl. dead
        final Set<Long> borderEdges = new HashSet<>();
        int live;
        double scale;                // mean face area times mean squared edge length

        Decimator(byte[] vertices, int[] tris) {
            n = vertices.length / VERTEX;
            tri = tris;
            pos = new double[n * 3];
            normal = new double[n * 3];
            uv = new double[n * 2];
            q = new double[n * 10];
            version = new int[n];
            deadVert = new boolean[n];
            border = new boolean[n];
            deadTri = new boolean[tris.length / 3];
            live = tris.length / 3;
            for (int vertex = 0; vertex < n; vertex++) {
                int off = vertex * VERTEX;
                for (int a = 0; a < 3; a++) {
                    pos[vertex * 3 + a] = f32(vertices, off + a * 4);
                    normal[vertex * 3 + a] = f32(vertices, off + 20 + a * 4);
                }
                uv[vertex * 2] = f32(vertices, off + 12);
                uv[vertex * 2 + 1] = f32(vertices, off + 16);
                adj.add(new ArrayList<>());
            }
            // area-weighted plane quadrics of each vertex's faces
            Map<Long, Integer> edges = new HashMap<>();
            double lenSum = 0, areaSum = 0;
            for (int t = 0; t < live; t++) {
                int v0 = tris[t * 3], v1 = tris[t * 3 + 1], v2 = tris[t * 3 + 2];
                adj.get(v0).add(t);
                adj.get(v1).add(t);
                adj.get(v2).add(t);
                edges.merge(key(v0, v1), 1, Integer::sum);
                edges.merge(key(v1, v2), 1, Integer::sum);
                edges.merge(key(v2, v0), 1, Integer::sum);
                lenSum += dist2(v0, v1) + dist2(v1, v2) + dist2(v2, v0);
                double[] nv0 = cross(v0, v1, v2);
                double nlen = Math.sqrt(nv0[0] * nv0[0] + nv0[1] * nv0[1] + nv0[2] * nv0[2]);
                if (nlen <= 0) continue;         // degenerate faces carry no plane
                double area = nlen / 2;
                areaSum += area;
                double a = nv0[0] / nlen, b = nv0[1] / nlen, c = nv0[2] / nlen;
                // the face's plane: ax + by + cz + dd = 0
                double dd = -(pos[v0 * 3] * a + pos[v0 * 3 + 1] * b + pos[v0 * 3 + 2] * c);
                double[] plane = {a * a, a * b, a * c, a * dd, b * b, b * c, b * dd, c * c, c * dd, dd * dd};
                for (int f = 0; f < 10; f++) {
                    double weighted = plane[f] * area;
                    q[v0 * 10 + f] += weighted;
                    q[v1 * 10 + f] += weighted;
                    q[v2 * 10 + f] += weighted;
                }
            }
            // edges used by a single triangle are border edges
            for (Map.Entry<Long, Integer> edge : edges.entrySet())
                if (edge.getValue() == 1) {
                    borderEdges.add(edge.getKey());
                    border[(int) (edge.getKey() >>> 32)] = true;
                    border[(int) (edge.getKey() & 0xFFFFFFFFL)] = true;
                }
            double meanEdge2 = lenSum / (Math.max(live, 1) * 3.0);
            double meanArea = areaSum / Math.max(live, 1);
            scale = meanArea * meanEdge2;
            if (scale <= 0) scale = 1;
        }

        private static long key(int x, int y) {
            return x < y ? (long) x << 32 | y : (long) y << 32 | x;
        }

        private double[] cross(int v0, int v1, int v2) {
            double ux = pos[v1 * 3] - pos[v0 * 3];
            double uy = pos[v1 * 3 + 1] - pos[v0 * 3 + 1];
            double uz = pos[v1 * 3 + 2] - pos[v0 * 3 + 2];
            double vx = pos[v2 * 3] - pos[v0 * 3];
            double vy = pos[v2 * 3 + 1] - pos[v0 * 3 + 1];
            double vz = pos[v2 * 3 + 2] - pos[v0 * 3 + 2];
            return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
        }

        private double dist2(int v0, int v1) {
            double dx = pos[v0 * 3] - pos[v1 * 3];
            double dy = pos[v0 * 3 + 1] - pos[v1 * 3 + 1];
            double dz = pos[v0 * 3 + 2] - pos[v1 * 3 + 2];
            return dx * dx + dy * dy + dz * dz;
        }

        /** Quadric error of moving a onto b, plus scaled penalties for UV distance and normal
         * difference, and a fixed one when a lies on a border. */
        private double cost(int a, int b) {
            double px = pos[b * 3], py = pos[b * 3 + 1], pz = pos[b * 3 + 2];
            double error = (q[a * 10] + q[b * 10]) * px * px
                + 2 * (q[a * 10 + 1] + q[b * 10 + 1]) * px * py
                + 2 * (q[a * 10 + 2] + q[b * 10 + 2]) * px * pz
                + 2 * (q[a * 10 + 3] + q[b * 10 + 3]) * px
                + (q[a * 10 + 4] + q[b * 10 + 4]) * py * py
                + 2 * (q[a * 10 + 5] + q[b * 10 + 5]) * py * pz
                + 2 * (q[a * 10 + 6] + q[b * 10 + 6]) * py
                + (q[a * 10 + 7] + q[b * 10 + 7]) * pz * pz
                + 2 * (q[a * 10 + 8] + q[b * 10 + 8]) * pz
                + (q[a * 10 + 9] + q[b * 10 + 9]);
            double du = uv[a * 2] - uv[b * 2], dv = uv[a * 2 + 1] - uv[b * 2 + 1];
            double uvPenalty = Math.min(du * du + dv * dv, 1);
            double nx = normal[a * 3], ny = normal[a * 3 + 1], nz = normal[a * 3 + 2];
            double dot = nx * normal[b * 3] + ny * normal[b * 3 + 1] + nz * normal[b * 3 + 2];
            double shade = Math.max(1 - dot, 0);
            double penalty = uvPenalty * 0.1 + shade * 0.1;
            double total = error + scale * penalty;
            return border[a] ? total + scale : total;
        }

        private TreeSet<Integer> neighbours(int vertex) {
            TreeSet<Integer> out = new TreeSet<>();   // sorted, so the queue is filled in a fixed order
            for (int t : adj.get(vertex)) {
                if (deadTri[t]) continue;
                for (int c = 0; c < 3; c++) {
                    int other = tri[t * 3 + c];
                    if (other != vertex) out.add(other);
                }
            }
            return out;
        }

        /** Whether a may collapse onto b: a border vertex only along a border edge and only in
         * the seam pass, at most two shared neighbours, and no surviving face of a may
         * degenerate or turn too far. */
        private boolean can(int a, int b, boolean onBorderEdge) {
            if (border[a] && (!onBorderEdge || !borderEdges.contains(key(a, b)))) return false;
            TreeSet<Integer> both = neighbours(a);
            both.retainAll(neighbours(b));
            if (both.size() > 2) return false;
            for (int t : adj.get(a)) {
                if (deadTri[t]) continue;
                int[] r = {tri[t * 3], tri[t * 3 + 1], tri[t * 3 + 2]};
                if (r[0] == b || r[1] == b || r[2] == b) continue;   // shared face: it degenerates, not flips
                double[] before = cross(r[0], r[1], r[2]);
                for (int c = 0; c < 3; c++) if (r[c] == a) r[c] = b;
                double[] after = cross(r[0], r[1], r[2]);
                double afterLen2 = after[0] * after[0] + after[1] * after[1] + after[2] * after[2];
                if (afterLen2 <= 1e-24) return false;
                // reject a flip, or a turn of more than about 78 degrees
                double dot = before[0] * after[0] + before[1] * after[1] + before[2] * after[2];
                double beforeLen2 = before[0] * before[0] + before[1] * before[1] + before[2] * before[2];
                if (dot <= 0 || dot * dot < afterLen2 * 0.04 * beforeLen2) return false;
            }
            return true;
        }

        private void push(PriorityQueue<double[]> queue, int a, int b) {
            queue.add(new double[]{cost(a, b), a, b, version[a], version[b]});
        }

        void run(int keep) {
            // two passes: border vertices stay put in the first, and in the second may
            // collapse along a border edge
            for (int pass = 0; pass < 2 && live > keep; pass++) {
                boolean seams = pass == 1;
                PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> {
                    int order = Double.compare(x[0], y[0]);
                    if (order != 0) return order;
                    order = Double.compare(x[1], y[1]);
                    return order != 0 ? order : Double.compare(x[2], y[2]);   // equal costs ordered by vertex ids
                });
                for (int vertex = 0; vertex < n; vertex++)
                    for (int other : neighbours(vertex)) push(queue, vertex, other);
                while (live > keep && !queue.isEmpty()) {
                    double[] top = queue.poll();
                    int a = (int) top[1], b = (int) top[2];
                    if (deadVert[a] || deadVert[b] || version[a] != top[3] || version[b] != top[4]) continue;
                    if (can(a, b, seams)) {
                        collapse(a, b);
                        // the winner's edges changed cost, in both directions
                        for (int other : neighbours(b)) {
                            push(queue, b, other);
                            push(queue, other, b);
                        }
                    }
                }
            }
        }

        private void collapse(int a, int b) {
            // moving a onto b: a's border edges become b's, and a's faces become b's
            for (int other : neighbours(a))
                if (other != b && borderEdges.contains(key(a, other))) borderEdges.add(key(b, other));
            if (border[a]) border[b] = true;
            for (int t : adj.get(a)) {
                if (deadTri[t]) continue;
                int[] r = {tri[t * 3], tri[t * 3 + 1], tri[t * 3 + 2]};
                if (r[0] == b || r[1] == b || r[2] == b) {           // shares both, fully degenerate
                    deadTri[t] = true;
                    live--;
                    continue;
                }
                for (int c = 0; c < 3; c++) if (r[c] == a) tri[t * 3 + c] = b;
                adj.get(b).add(t);
            }
            for (int f = 0; f < 10; f++) q[b * 10 + f] += q[a * 10 + f];
            deadVert[a] = true;
            version[b]++;   // the winner's cost changed; outstanding queue entries for it are now stale
        }

        /** Writes the surviving vertices, renumbered in first-use order, and the live triangles'
         * 16-bit indices; returns the index count. */
        int emit(byte[] vertices, Buf vertexOut, Buf indexOut) {
            Map<Integer, Integer> remap = new HashMap<>();
            byte[] index = new byte[2];
            int triangles = 0;
            for (int t = 0; t < deadTri.length; t++) {
                if (deadTri[t]) continue;
                triangles++;
                for (int c = 0; c < 3; c++) {
                    int old = tri[t * 3 + c];
                    Integer slot = remap.get(old);
                    if (slot == null) {
                        slot = remap.size();
                        remap.put(old, slot);
                        vertexOut.add(vertices, old * VERTEX, VERTEX);
                    }
                    put16(index, 0, slot);
                    indexOut.add(index);
                }
            }
            return triangles * 3;
        }
    }
}
