package com.alridex.mostwanted;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class CarConverter {

    private static final int CLASS_ROW = 1586957500;
    private static final int COLL_ROW = -1911476553;
    static final int FIRST_ADDON_TYPE = 85;
    private static final int MAKE_OFFSET = 64;
    static final int MAX_ADDONS = 150;
    private static final long MAX_GEOMETRY = 12582912L;
    private static final int MAX_GROUP_INDICES = 65532;
    private static final int MAX_GROUP_VERTICES = 65520;
    private static final int MAX_SOLID_VERTICES = 60000;
    static final int MAX_TEXTURES_KB = 1536;
    static final int STOCK_TYPES = 84;
    static final String TEMPLATE_PARTS = "";
    private static final int VERTEX = 32;
    private static final double WHEEL_BIN = 0.02;

    private static final String[] MAKES = {
            "", "", "FORD", "SUBARU", "PORSCHE", "AUDI", "MAZDA", "GENERAL_MOTORS", "DODGE",
            "TOYOTA", "MITSUBISHI", "MCLAREN", "MERCEDES", "NISSAN", "LOTUS", "LAMBORGHINI",
            "RENAULT", "LEXUS", "PONTIAC", "CHEVROLET", "VAUXHALL", "ASTONMARTIN", "VOLKSWAGEN",
            "FIAT", "CADILLAC", "CORVETTE",
    };
    private static final Pattern WANTED = Pattern.compile(
            "(.*/)?([^/]+/(geometry|textures)\\.bin|cartypeinfo[^/]*\\.bin|[^/]*\\.nfsms|[^/]*\\.end"
            + "|secondary_logo_[^/]*\\.dds)");
    private static final Set<Integer> REFLECTIVE = new HashSet<>(Arrays.asList(
            55574, 44062072, 48093913, 49182689, 96221756, 267251264, 302289489, 315180348,
            532489080, 536396585, 577871785, 778428519, 866282678, 1054280771, 1192893898, 1419025149,
            1914371548, -1506504989, -1256506673, -1250248306, -698085889, -690616310, -678062122,
            -590342558, -257672345, -49272174, 2020883617));
    private static final Set<Integer> MATTE = new HashSet<>(Arrays.asList(
            663219627, 1284884216, 1388268596, 1469703691, 17610314));
    private static final double[] LOD_SHARE = {1.00, 0.12, 0.04, 0.015};
    private static final Pattern ATTACHMENT = Pattern.compile(
            "(.*_)(KIT\\d\\d|STYLE\\d\\d)_ATTACHMENT\\d_([A-E])");
    private static final Pattern NOT_BODY = Pattern.compile(
            ".*(TIRE|BRAKE|WINDOW|INTERIOR|DRIVER|DAMAGE|DECAL|MIRROR|SPOILER|HOOD|GLASS|LIGHT).*");
    private static final Pattern DXT = Pattern.compile("");
    private static final Pattern TYPE_NAME = Pattern.compile("");
    private static final Map<String, Integer> MEMBERS = new HashMap<>();

    static {
        String[] names = {"Front", "Rear", "", "", "", "", "", "DegPerSec", "MaxG", "Class", "Collection"};
        int[] ids = {};
        for (int i = 0; i < 11; i++) {
            MEMBERS.put(names[i], ids[i]);
        }
    }

    private static final Pattern FIELD = Pattern.compile("");
    private static final Pattern EXTRA_PART = Pattern.compile("");

    private static final Pattern GEO_NAME = Pattern.compile(
            "(.*/)?cars?(?:_replace)?/([^/]+)/geometry\\.bin", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOOSE_GEO = Pattern.compile(
            "(.*/)?([^/]+)/geometry\\.bin", Pattern.CASE_INSENSITIVE);
    private static final Pattern BINARY_ROOT = Pattern.compile("(.*/)binary/.*", Pattern.CASE_INSENSITIVE);

    private static int makeIndex(String make) {
        List<String> list = Arrays.asList(MAKES);
        int index = list.indexOf(make);
        if (index < 0) index = list.indexOf(make.replace(" ", ""));
        if (index < 0) index = list.indexOf(make.replace(' ', '_'));
        return index;
    }

    /** Whether a path names a file the converter reads; uninstall files are skipped. */
    static boolean wanted(String archive) {
        String path = archive.replace('\\', '/').toLowerCase(Locale.ROOT);
        return WANTED.matcher(path).matches() && !path.substring(path.lastIndexOf('/') + 1).contains("uninstall");
    }

    private static int i32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static float f32(byte[] b, int off) {
        return Float.intBitsToFloat(i32(b, off));
    }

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

    private static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) put32(out, i * 4, values[i]);
        return out;
    }

    private static byte[] latin(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String latin(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] b, int off, int end) {
        int stop = off;
        while (stop < end && b[stop] != 0) stop++;
        return latin(b, off, stop - off);
    }

    private static byte[] fill(int len, int value) {
        byte[] out = new byte[Math.max(0, len)];
        if (value != 0) Arrays.fill(out, (byte) value);
        return out;
    }

    private static byte[] sub(byte[] data, int start, int end) {
        return Arrays.copyOfRange(data, start, Math.min(end, data.length));
    }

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
        int h = -1;
        for (byte b : latin(s)) h = h * 33 + (b & 0xff);
        return h;
    }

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

    private static long i64(byte[] b, int off) {
        return (i32(b, off) & 0xffffffffL) | ((long) i32(b, off + 4) << 32);
    }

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
        if (!isJdlz(data, 0)) throw new IllegalArgumentException("no JDLZ header");
        int usize = i32(data, 8);
        int csize = i32(data, 12);
        // A two-byte back-reference yields at most 4098 bytes, which caps the size a stream can decode to.
        if (usize < 0 || usize > (long) csize * 2049) throw new IllegalArgumentException("JDLZ size out of range");
        byte[] out = new byte[usize];
        int flag = (data[16] & 0xff) | 0x100;
        int flag2 = (data[17] & 0xff) | 0x100;
        int i = 18;
        int p = 0;
        int rem = csize - 18;
        while (rem != 0) {
            if (rem < 0) throw new IllegalArgumentException("JDLZ input does not end where its size says");
            if ((flag & 1) != 0) {
                int length;
                int dist;
                if (i + 1 >= data.length) throw new IllegalArgumentException("JDLZ input shorter than its size");
                if ((flag2 & 1) != 0) {
                    length = ((data[i + 1] & 0xff) | ((data[i] & 0xf0) << 4)) + 3;
                    dist = (data[i] & 0xf) + 1;
                } else {
                    length = (data[i] & 0x1f) + 3;
                    dist = ((data[i + 1] & 0xff) | ((data[i] & 0xe0) << 3)) + 17;
                }
                if (p + length > usize) throw new IllegalArgumentException("JDLZ output past its size");
                if (dist > p) throw new IllegalArgumentException("JDLZ back-reference before start of output");
                for (int j = 0; j < length; j++) {
                    out[p + j] = out[p + j - dist];
                }
                i += 2;
                rem -= 2;
                flag2 >>= 1;
                p += length;
            } else {
                if (p < usize) {
                    if (i >= data.length) throw new IllegalArgumentException("JDLZ input shorter than its size");
                    out[p++] = data[i++];
                }
                rem -= 1;
            }
            flag >>= 1;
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
        if (p != usize) throw new IllegalArgumentException("JDLZ output short of its size");
        return out;
    }

    private static boolean isJdlz(byte[] data, int offset) {
        return offset + 18 <= data.length && data[offset] == 'J' && data[offset + 1] == 'D'
                && data[offset + 2] == 'L' && data[offset + 3] == 'Z';
    }

    static byte[] jdlzEncode(byte[] src) {
        Buf out = new Buf(new byte[Math.max(256, src.length / 2)], 0);
        out.add(new byte[]{});
        out.add(ints(src.length, 0));
        int n = src.length;
        int[] head = new int[1 << 18];
        int[] prev = new int[n];
        Arrays.fill(head, -1);

        int flagPos1 = -1;
        int flag1Bit = 8;
        int flagPos2 = -1;
        int flagBit2 = 8;
        int flags1 = 0;
        int flags2 = 0;
        int p = 0;

        while (p < n) {
            if (flag1Bit == 8) {
                if (flagPos1 >= 0) out.a[flagPos1] = (byte) flags1;
                flagPos1 = out.n;
                out.zeros(1);
                flag1Bit = 0;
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
            if (p + 3 <= n) {
                int key = tri(src, p);
                int candidate = head[key];
                int tries = 0;
                int dist = p - candidate;
                // Walk the hash chain: at most 16 full 3-byte matches, no further back than 2064 bytes.
                while (candidate >= 0 && tries < 16 && dist <= 2064) {
                    if (src[candidate] == src[p]
                            && src[candidate + 1] == src[p + 1]
                            && src[candidate + 2] == src[p + 2]) {
                        tries += 1;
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
                prev[p] = head[key];
                head[key] = p;
            }
            if (bestLen >= 3) {
                flags1 |= 1 << flag1Bit;
                if (bestDist <= 16) {
                    flags2 |= 1 << flagBit2;
                    int lengthCode = bestLen - 3;
                    bestDist -= 1;
                    out.add(new byte[]{});
                } else {
                    bestDist -= 17;
                    out.add(new byte[]{});
                }
                flagBit2 += 1;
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
            flag1Bit += 1;
        }
        if (flagPos1 >= 0) out.a[flagPos1] = (byte) flags1;
        if (flagPos2 >= 0) out.a[flagPos2] = (byte) flags2;
        if (flag1Bit == 8) out.zeros(1);
        if (flagBit2 == 8) out.zeros(1);
        put32(out.a, 12, out.n);
        return out.bytes();
    }

    private static int tri(byte[] src, int pos) {
        int key = (src[pos] & 0xff) | ((src[pos + 1] & 0xff) << 8) | ((src[pos + 2] & 0xff) << 16);
        return (key * 0x9e3779b1) >>> 14;
    }

    private static List<int[]> chunks(byte[] d, int start, int end) {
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
            if (chunk[0] < 0) walkInto(d, chunk[2], chunk[2] + chunk[1], out);
        }
    }

    private static int[] first(byte[] d, int id) {
        for (int[] chunk : walkAll(d, 0, d.length)) if (chunk[0] == id) return chunk;
        return null;
    }

    private static int payload(byte[] d, int off, int size) {
        int pos = off;
        while (pos + 4 <= off + size && d[pos] == 0x11
                && d[pos + 1] == 0x11 && d[pos + 2] == 0x11 && d[pos + 3] == 0x11) pos += 4;
        return pos;
    }

}
