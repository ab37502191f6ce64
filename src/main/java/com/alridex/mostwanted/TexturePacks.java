/*
 * Installs texture packs from archive entries already extracted to files, and fits DDS textures to
 * a size limit. install finds every texturepackinfo.json, resolves each mapping's texture path
 * against the archive, and copies the file into a hidden staging folder as "<id>.dds". It then
 * writes info.txt and renames the folder to textures/<safe name>, and kept() reads those info.txt
 * files back. shrink reads a DDS header and either drops stored top mip levels or decodes,
 * box-filters and re-encodes the image with a fresh mip chain. The static max is read by install,
 * shrink and decodeShrunk.
 */
package com.alridex.mostwanted;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TexturePacks {

    /**
     * Descriptor that marks a pack folder; INFO holds name, author, file count and max, one per
     * line.
     */
    private static final String JSON = "texturepackinfo.json";
    private static final String INFO = "info.txt";
    private static final String DIR = "textures";
    static final int[] SIZES = {512, 1024, 2048, 4096};

    /**
     * Longest side in pixels that shrink lets through, also recorded as the fourth line of each
     * installed info.txt; volatile so a value set on one thread is seen by the others.
     */
    volatile static int max = 1024;
    private TexturePacks() {}

    static File dir() {
        return new File(ModInstaller.modsDir(), DIR);
    }

    /**
     * Case-insensitive; a descriptor counts at the archive root or after a "/", so
     * "x_texturepackinfo.json" does not match, while any ".dds" entry does.
     */
    static boolean wanted(String entry) {
        String e = entry.toLowerCase(Locale.ROOT);
        return e.endsWith("/" + JSON) || e.equals(JSON) || e.endsWith(".dds");
    }

    static boolean isImage(String entry) {
        return entry.toLowerCase(Locale.ROOT).endsWith(".dds");
    }

    /**
     * Returns entry names in their original case, so they can still be used as keys into the entry
     * map.
     */
    static List<String> packPaths(Iterable<String> entries) {
        List<String> out = new ArrayList<>();
        for (String e : entries) {
            String low = e.toLowerCase(Locale.ROOT);
            if (low.endsWith("/" + JSON) || low.equals(JSON)) out.add(e);
        }
        return out;
    }

    /**
     * One installed pack as read back from its info.txt; id is the folder name under textures.
     */
    static final class Kept {
        String id, name, author;
        int count, size;
    }

    /**
     * Oldest info.txt first by modification time; a folder without one sorts first (time 0) and is
     * then skipped when the read fails.
     */
    static List<Kept> kept() {
        List<Kept> out = new ArrayList<>();
        File[] kids = dir().listFiles(File::isDirectory);
        if (kids == null) return out;
        Arrays.sort(kids, (a, b) -> Long.compare(new File(a, INFO).lastModified(),
                new File(b, INFO).lastModified()));
        for (File d : kids) {
            // Hidden folders are skipped, which includes the ".new_" staging folders that install
            // fills before renaming.
            if (d.getName().startsWith(".")) continue;
            try {
                List<String> lines = Files.readAllLines(new File(d, INFO).toPath(),
                        StandardCharsets.UTF_8);
                Kept k = new Kept();
                k.id = d.getName();
                // An empty info.txt throws here and a non-numeric count or size throws below; both
                // drop the folder. Missing lines default to author "", count 0, size 1024.
                k.name = lines.get(0);
                k.author = lines.size() > 1 ? lines.get(1) : "";
                k.count = lines.size() > 2 ? Integer.parseInt(lines.get(2).trim()) : 0;
                k.size = lines.size() > 3 ? Integer.parseInt(lines.get(3).trim()) : 1024;
                out.add(k);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return out;
    }

    static void uninstall(Context ctx, String id) {
        // The game is stopped before its texture files are deleted; id must be a folder name as
        // given by Kept.id.
        ModInstaller.stopGame(ctx);
        deleteTree(new File(dir(), id));
    }

    /**
     * entryFileMap maps archive entry names to extracted files; returns the display name of each
     * pack that got at least one texture, in descriptor order.
     */
    static List<String> install(Context ctx, Map<String, File> entryFileMap,
                                Consumer<String> status) throws Exception {
        Map<String, String> byLower = new HashMap<>();
        // Lookup by normalized lower-case path, so mapping paths match despite case, backslashes,
        // "." or ".."; if two entries normalize alike, the later one iterated wins.
        for (String e : entryFileMap.keySet()) byLower.put(normal(e).toLowerCase(Locale.ROOT), e);

        List<String> jsons = packPaths(entryFileMap.keySet());
        List<String> installed = new ArrayList<>();
        File root = dir();
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("cannot write to " + root);

        for (int pn = 0; pn < jsons.size(); pn++) {
            String jsonPath = jsons.get(pn);
            String text = new String(Files.readAllBytes(entryFileMap.get(jsonPath).toPath()),
                    StandardCharsets.UTF_8);
            // BOM and trailing commas are removed first, since JSONObject would reject them.
            JSONObject m = new JSONObject(lenient(text));
            JSONObject desc = m.optJSONObject("description");
            String jpNorm = normal(jsonPath);
            // Descriptor folder and its last part, e.g. "packs/Red/texturepackinfo.json" gives
            // "packs/Red" and "Red"; a root descriptor gives "" for both.
            String folder = jpNorm.contains("/") ? jpNorm.substring(0, jpNorm.lastIndexOf('/')) : "";
            String folderName = folder.contains("/")
                    ? folder.substring(folder.lastIndexOf('/') + 1) : folder;
            // Name falls back to the folder name, and to "Texture pack" when the descriptor sits
            // at the root with no usable name.
            String name = desc != null ? desc.optString("name", folderName) : folderName;
            if (name.isEmpty()) name = folderName.isEmpty() ? "Texture pack" : folderName;
            String author = desc != null ? desc.optString("author", "") : "";
            String modRoot = m.optString("rootDirectory", "");
            JSONArray maps = m.optJSONArray("textureMappings");
            // A descriptor without textureMappings installs nothing and is absent from the result.
            if (maps == null) continue;

            status.accept("pack " + (pn + 1) + "/" + jsons.size() + ": " + name);
            // Characters outside letters, digits, dot, underscore, dash and space become "_", so
            // "My/Pack!" gives "My_Pack_". A name left empty or of dots alone gets a leading "_",
            // so ".." gives "_.." and never the textures folder or its parent.
            String safe = name.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
            if (safe.matches("\\.*")) safe = "_" + safe;
            // The leading dot keeps kept() from listing the half-written folder; leftovers of an
            // earlier failed run are removed first.
            File tmp = new File(root, ".new_" + safe);
            deleteTree(tmp);
            if (!tmp.mkdirs()) throw new IOException("cannot write to " + tmp);
            // Distinct ids only: two mappings with one id count once, and the later copy
            // overwrites the earlier file.
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < maps.length(); i++) {
                JSONObject tm = maps.optJSONObject(i);
                if (tm == null) continue;
                String idStr = tm.optString("gameId", "").trim();
                String tp = tm.optString("texturePath", "");
                if (idStr.isEmpty() || tp.isEmpty()) continue;
                // Path is descriptor folder, then rootDirectory, then texturePath, normalized;
                // e.g. "p", "tex" and "a/../b.dds" give "p/tex/b.dds".
                String entry = byLower.get(normal(join(folder, join(modRoot, tp)))
                        .toLowerCase(Locale.ROOT));
                // Mappings that name a file absent from the archive are skipped silently.
                if (entry == null) continue;
                int id;
                try {
                    // "0x..." ids are literal hex, anything else is hashed by name
                    id = idStr.regionMatches(true, 0, "0x", 0, 2)
                            ? (int) Long.parseLong(idStr.substring(2), 16) : hash(idStr);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Eight lower-case hex digits of the int, e.g. 0x1A2B gives "00001a2b.dds"; hex
                // ids beyond 32 bits keep their low 32 bits, and "0xFFFFFFFF" becomes -1, printed
                // as "ffffffff.dds".
                File tmpf = new File(tmp, String.format(Locale.ROOT, "%08x.dds", id));
                Files.copy(entryFileMap.get(entry).toPath(), tmpf.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                seen.add(id);
                // Progress every 50 mappings by index, skipped mappings included.
                if (i % 50 == 0)
                    status.accept("pack " + name + ": " + i + "/" + maps.length());
            }
            int count = seen.size();
            // A pack with no usable textures leaves no folder behind and is not reported.
            if (count == 0) {
                deleteTree(tmp);
                continue;
            }
            // Written and synced before the rename, so a pack folder that kept() can see has a
            // complete info.txt.
            write(new File(tmp, INFO), (name + "\n" + author + "\n" + count + "\n" + max + "\n").getBytes(StandardCharsets.UTF_8));
            ModInstaller.stopGame(ctx);
            File dest = new File(root, safe);
            // An installed pack with the same safe name is replaced; two descriptors with one name
            // in an archive leave only the later, though both names are returned.
            deleteTree(dest);
            // On failure the staging folder stays and packs moved earlier in this call remain
            // installed.
            if (!tmp.renameTo(dest)) throw new IOException("cannot move " + tmp + " to " + dest);
            installed.add(name);
        }
        return installed;
    }

    /**
     * Starts at -1 and does h = 33 * h + byte over the upper-cased Latin-1 bytes, wrapping at 32
     * bits, so case does not matter: "a" and "A" both give -33 + 65 = 32, and "AB" gives 32 * 33 +
     * 66 = 1122. Characters outside Latin-1 encode as '?'.
     */
    static int hash(String s) {
        int h = -1;
        for (byte b : s.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.ISO_8859_1))
            h = 33 * h + (b & 0xFF);
        return h;
    }

    // Strips a BOM and trailing commas so sloppy JSON still parses.
    private static String lenient(String s) {
        if (s.startsWith("\ufeff")) s = s.substring(1);
        // Removes a comma followed only by whitespace before "]" or "}", e.g. "[1,2, ]" becomes
        // "[1,2]".
        return s.replaceAll(",\\s*([\\]}])", "$1");
    }

    /**
     * Empty or null parts are dropped, so no doubled or leading slash appears.
     */
    private static String join(String base, String rel) {
        if (base == null || base.isEmpty()) return rel;
        return rel == null || rel.isEmpty() ? base : base + "/" + rel;
    }

    // Forward slashes, no empty or "." parts, ".." resolved.
    private static String normal(String path) {
        // A ".." with nothing before it is dropped, so "../a" gives "a" and "a\\.\\b/../c" gives
        // "a/c".
        List<String> parts = new ArrayList<>();
        for (String p : path.replace('\\', '/').split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            if (p.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else parts.add(p);
        }
        return String.join("/", parts);
    }

    /**
     * Works on a file, a folder or a missing path (listFiles gives null); failed deletes are
     * ignored.
     */
    private static void deleteTree(File file) {
        File[] kids = file.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        file.delete();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            // Forces the bytes to storage before the stream closes.
            out.getFD().sync();
        }
    }

    /**
     * Reads a little-endian 32-bit value; w32 below writes one in the same order.
     */
    private static int u32(byte[] d, int off) {
        return (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8
                | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 24;
    }

    private static void w32(byte[] d, int off, int v) {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >> 8);
        d[off + 2] = (byte) (v >> 16);
        d[off + 3] = (byte) (v >> 24);
    }

    // FourCC codes as little-endian ints; RGBA marks uncompressed 32-bit data.
    private static final int DXT1 = 0x31545844;
    private static final int DXT3 = 0x33545844;
    private static final int DXT5 = 0x35545844;
    private static final int RGBA = 0;

    /**
     * RGBA uses 4 bytes per pixel; DXT uses 4x4 blocks of 8 (DXT1) or 16 bytes, at least one
     * block, e.g. a 6x2 DXT1 level takes 2 blocks = 16 bytes.
     */
    private static int levelSize(int cc, int w, int h) {
        if (cc == RGBA) return w * h * 4;
        int blocks = Math.max(1, (w + 3) / 4) * Math.max(1, (h + 3) / 4);
        return blocks * (cc == DXT1 ? 8 : 16);
    }

    // Returns the DDS limited to max pixels per side, the input itself if already fine,
    // or null if the format is not supported.
    static byte[] shrink(byte[] src) {
        // Needs the "DDS " magic and a full 128-byte header; fields read are height 12, width 16,
        // mip count 28, pixel-format flags 80, FourCC 84 and bit count 88.
        if (src.length < 128 || u32(src, 0) != 0x20534444) return null;
        int h = u32(src, 12), w = u32(src, 16);
        // Every level takes at least 4 bytes, so the data itself bounds the level count.
        int levels = (u32(src, 8) & 0x20000) != 0
                ? Math.max(1, Math.min(u32(src, 28), (src.length - 128) / 4 + 1)) : 1;
        int flags = u32(src, 80), cc = u32(src, 84), bits = u32(src, 88);
        // Rejects zero, negative or oversized sides and, by the caps2 bits at 112, cube maps and
        // volume textures.
        if (h <= 0 || w <= 0 || h > 16384 || w > 16384
                || (u32(src, 112) & 0x200) != 0 || (u32(src, 112) & 0x200000) != 0) return null;
        // Only DXT1/3/5 FourCC data or uncompressed 32-bit RGB data is handled.
        if ((flags & 4) != 0) {
            if (cc != DXT1 && cc != DXT3 && cc != DXT5) return null;
        } else if ((flags & 0x40) != 0 && bits == 32) cc = RGBA;
        else return null;

        int[] offs = new int[levels];
        int ch = h, cw = w, nlevels = 0, pos = 128;
        // Counts only levels wholly inside the data, so a truncated file gives nlevels < levels
        // and offs holds each kept level's start.
        for (int i = 0; i < levels; i++) {
            int sz = levelSize(cc, cw, ch);
            if (pos + sz > src.length) break;
            offs[nlevels++] = pos;
            pos += sz;
            ch = Math.max(1, ch / 2);
            cw = Math.max(1, cw / 2);
        }
        if (nlevels == 0) return null;

        // Skip existing mip levels until the image fits.
        int start = 0;
        // At least one stored level is always kept, even if it is still too large.
        while (start + 1 < nlevels && Math.max(h, w) > max) {
            h = Math.max(1, h / 2);
            w = Math.max(1, w / 2);
            start++;
        }
        // Fast path, e.g. a 4096 square DXT1 with 13 levels and max 1024 skips 2 levels and keeps
        // 11, with linear size 256 * 256 * 8 = 524288; it needs two or more levels left, so a lone
        // level is re-encoded to gain a chain.
        if (Math.max(h, w) <= max && nlevels - start > 1) {
            // The same array is returned when nothing is skipped and no level was truncated.
            if (start == 0 && nlevels == levels) return src;
            int total = pos - offs[start];
            byte[] out = new byte[128 + total];
            System.arraycopy(src, 0, out, 0, 128);
            System.arraycopy(src, offs[start], out, 128, total);
            w32(out, 8, u32(src, 8) | 0x20000);
            w32(out, 12, h);
            w32(out, 16, w);
            w32(out, 28, nlevels - start);
            w32(out, 20, levelSize(cc, w, h));
            return out;
        }

        // Slow path: the remaining level either still exceeds max or is the only one left.
        int mip0 = offs[start];
        boolean hasAlpha = (flags & 1) != 0;
        // With a red mask of 0xFF, byte 0 of each RGBA pixel is taken as red; otherwise as blue.
        boolean bgr = u32(src, 92) == 0xFF;
        int[] pixels = decodeShrunk(src, mip0, cc, w, h, hasAlpha, bgr);

        // Same power of two as decodeShrunk's scale, so outW and outH match the decoded pixels;
        // e.g. 3000x1500 with max 1024 gives div 4 and 750x375.
        int div = 1;
        while (Math.max(h, w) / div > max) div *= 2;
        int outW = Math.max(1, w / div), outH = Math.max(1, h / div);
        // When no scaling is needed the stored top level is reused, so DXT data is not compressed
        // a second time; RGBA is rewritten from the pixels to match the masks encode writes.
        byte[] base = div == 1
                ? Arrays.copyOfRange(src, mip0, mip0 + levelSize(cc, w, h)) : null;
        return encode(pixels, outW, outH, cc, base != null && cc == RGBA ? rgba(pixels) : base);
    }

    // Decodes one level to ARGB while box-filtering it down to fit max.
    private static int[] decodeShrunk(byte[] src, int off, int cc, int w, int h,
                                      boolean hasAlpha, boolean bgr) {
        // Output pixel (x, y) averages the scale x scale source square at (x * scale, y * scale);
        // rows holds one band of four source rows and sums one output row's ARGB totals.
        int scale = 1;
        while (Math.max(w, h) / scale > max) scale *= 2;
        int dw = Math.max(1, w / scale), dh = Math.max(1, h / scale);
        int[] out = new int[dw * dh];
        long[] sums = new long[dw * 4];
        int[] rows = new int[w * 4];
        int[] blk = new int[16];

        int bw = Math.max(1, (w + 3) / 4), bh = Math.max(1, (h + 3) / 4);
        int bs = cc == DXT1 ? 8 : 16;
        int filled = 0;
        for (int by = 0; by < bh; by++) {
            // RGBA data is copied row by row; compressed data is decoded one row of blocks at a
            // time.
            if (cc == RGBA) {
                for (int j = 0; j < 4; j++) {
                    int r = by * 4 + j;
                    if (r >= h) break;
                    for (int i = 0; i < w; i++) {
                        int o = off + (r * w + i) * 4;
                        int red = src[o] & 0xFF, grn = src[o + 1] & 0xFF, blu = src[o + 2] & 0xFF;
                        int alp = hasAlpha ? src[o + 3] & 0xFF : 255;
                        rows[j * w + i] = bgr ? alp << 24 | red << 16 | grn << 8 | blu
                                : alp << 24 | blu << 16 | grn << 8 | red;
                    }
                }
            } else {
                for (int bx = 0; bx < bw; bx++) {
                    decodeBlock(src, off + (by * bw + bx) * bs, cc, blk);
                    for (int j = 0; j < 4; j++)
                        for (int i = 0; i < 4; i++) {
                            int x = bx * 4 + i;
                            if (x >= w) break;
                            rows[j * w + x] = blk[j * 4 + i];
                        }
                }
            }
            for (int j = 0; j < 4; j++) {
                int r = by * 4 + j;
                if (r >= h) break;
                int y = r / scale;
                // Source pixels beyond dw * scale or dh * scale are left out of every average.
                if (y >= dh) break;
                for (int i = 0; i < w; i++) {
                    int x = i / scale;
                    if (x >= dw) break;
                    int p = rows[j * w + i], c = x * 4;
                    sums[c] += p >>> 24;
                    sums[c + 1] += p >> 16 & 0xFF;
                    sums[c + 2] += p >> 8 & 0xFF;
                    sums[c + 3] += p & 0xFF;
                }
                filled++;
                // The last source row flushes a partial band, divided by filled * scale instead of
                // scale squared.
                if (filled == scale || r == h - 1) {
                    long n = (long) filled * scale;
                    for (int x = 0; x < dw; x++) {
                        int c = x * 4;
                        int a = (int) (sums[c] / n), r8 = (int) (sums[c + 1] / n);
                        int g8 = (int) (sums[c + 2] / n);
                        out[y * dw + x] = a << 24 | r8 << 16 | g8 << 8 | (int) (sums[c + 3] / n);
                    }
                    Arrays.fill(sums, 0L);
                    filled = 0;
                }
            }
        }
        return out;
    }

    private static void decodeBlock(byte[] src, int off, int cc, int[] block) {
        // DXT3 and DXT5 store 8 alpha bytes before the colour half.
        int cOff = off + (cc == DXT1 ? 0 : 8);
        int c0 = src[cOff] & 0xFF | (src[cOff + 1] & 0xFF) << 8;
        int c1 = src[cOff + 2] & 0xFF | (src[cOff + 3] & 0xFF) << 8;
        int[] pal = new int[4];
        int r0 = expand565(c0), r1 = expand565(c1);
        pal[0] = 0xFF000000 | r0;
        pal[1] = 0xFF000000 | r1;
        // DXT1 with c0 <= c1 has three colours plus transparent black at index 3; otherwise four
        // opaque colours.
        if (c0 <= c1 && cc == DXT1) {
            pal[2] = 0xFF000000 | mix(r0, r1, 1, 1, 2);
            pal[3] = 0;
        } else {
            pal[2] = 0xFF000000 | mix(r0, r1, 2, 1, 3);
            pal[3] = 0xFF000000 | mix(r0, r1, 1, 2, 3);
        }
        int bits = u32(src, cOff + 4);
        // Two bits per pixel in row-major order, pixel 0 in the lowest bits.
        for (int i = 0; i < 16; i++) block[i] = pal[bits >>> i * 2 & 3];

        if (cc == DXT3) {
            for (int i = 0; i < 16; i++) {
                int a4 = src[off + i / 2] & 0xFF;
                a4 = (a4 >> (i & 1) * 4) & 0xF;
                // Four-bit alpha, low nibble first, scaled by 17 so 15 maps to 255.
                block[i] = a4 * 17 << 24 | block[i] & 0xFFFFFF;
            }
        } else if (cc == DXT5) {
            int[] pa = alphaPalette(src[off] & 0xFF, src[off + 1] & 0xFF);
            long abits = 0;
            // Six bytes hold sixteen 3-bit indices into the alpha palette.
            for (int i = 0; i < 6; i++) abits |= (long) (src[off + 2 + i] & 0xFF) << i * 8;
            for (int i = 0; i < 16; i++) block[i] = block[i] & 0xFFFFFF
                    | pa[(int) (abits >>> i * 3 & 7)] << 24;
        }
    }

    static int[] alphaPalette(int a0, int a1) {
        int[] pa = new int[8];
        pa[0] = a0;
        pa[1] = a1;
        // a0 > a1 gives eight values, e.g. 255 and 0 give 218 next; otherwise six values plus
        // fixed 0 and 255.
        if (a0 > a1) {
            for (int i = 1; i < 7; i++) pa[1 + i] = ((7 - i) * a0 + i * a1) / 7;
        } else {
            for (int i = 1; i < 5; i++) pa[1 + i] = ((5 - i) * a0 + i * a1) / 5;
            pa[6] = 0;
            pa[7] = 255;
        }
        return pa;
    }

    /**
     * Per-channel weighted average with truncation, e.g. weights 2, 1 over 3 give a colour one
     * third of the way from c0 to c1.
     */
    private static int mix(int c0, int c1, int f0, int f1, int wd) {
        int r = ((c0 >> 16 & 0xFF) * f0 + (c1 >> 16 & 0xFF) * f1) / wd;
        int g = ((c0 >> 8 & 0xFF) * f0 + (c1 >> 8 & 0xFF) * f1) / wd;
        int b = ((c0 & 0xFF) * f0 + (c1 & 0xFF) * f1) / wd;
        return r << 16 | g << 8 | b;
    }

    // Writes a full mip chain down to 1x1; mip0dxt, if given, is used as the top level as is.
    private static byte[] encode(int[] pix, int w, int h, int cc, byte[] mip0dxt) {
        // Each next level is a 2x2 box filter of the last, clamped at the edges for odd sizes,
        // until 1x1; mip0dxt must be exactly levelSize(cc, w, h) bytes to match the header.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] cur = pix;
        int cw = w, ch = h, levels = 0;
        while (true) {
            byte[] lvl = levels == 0 && mip0dxt != null ? mip0dxt
                    : cc == RGBA ? rgba(cur) : dxt(cur, cw, ch, cc);
            body.write(lvl, 0, lvl.length);
            levels++;
            if (cw == 1 && ch == 1) break;
            int nw = Math.max(1, cw / 2), nh = Math.max(1, ch / 2);
            int[] next = new int[nw * nh];
            for (int y = 0; y < nh; y++)
                for (int x = 0; x < nw; x++) {
                    int ra = 0, rr = 0, rg = 0, rb = 0, n = 0;
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            int p = cur[Math.min(ch - 1, y * 2 + dy) * cw
                                    + Math.min(cw - 1, x * 2 + dx)];
                            ra += p >>> 24;
                            rr += p >> 16 & 0xFF;
                            rg += p >> 8 & 0xFF;
                            rb += p & 0xFF;
                            n++;
                        }
                    next[y * nw + x] = ra / n << 24 | rr / n << 16 | rg / n << 8 | rb / n;
                }
            cur = next;
            cw = nw;
            ch = nh;
        }
        byte[] hdr = new byte[128];
        w32(hdr, 0, 0x20534444);
        w32(hdr, 4, 124);
        // Header flags mark caps, height, width, pixel format, mip count and linear size as
        // present.
        w32(hdr, 8, 0x000A1007);
        w32(hdr, 12, h);
        w32(hdr, 16, w);
        w32(hdr, 20, levelSize(cc, w, h));
        w32(hdr, 28, levels);
        w32(hdr, 76, 32);
        // RGBA masks match rgba(), which stores each ARGB int as bytes B, G, R, A.
        if (cc == RGBA) {
            w32(hdr, 80, 0x41);
            w32(hdr, 88, 32);
            w32(hdr, 92, 0x00FF0000);
            w32(hdr, 96, 0x0000FF00);
            w32(hdr, 100, 0x000000FF);
            w32(hdr, 104, 0xFF000000);
        } else {
            w32(hdr, 80, 4);
            w32(hdr, 84, cc);
        }
        w32(hdr, 108, 0x00401008);
        byte[] b = body.toByteArray();
        byte[] out = new byte[128 + b.length];
        System.arraycopy(hdr, 0, out, 0, 128);
        System.arraycopy(b, 0, out, 128, b.length);
        return out;
    }

    /**
     * Stores each ARGB int little-endian, i.e. bytes B, G, R, A.
     */
    private static byte[] rgba(int[] pix) {
        byte[] b = new byte[pix.length * 4];
        for (int i = 0; i < pix.length; i++) w32(b, i * 4, pix[i]);
        return b;
    }

    /**
     * Edge blocks repeat the last row and column for sizes not a multiple of 4; out starts zeroed,
     * which the OR below and alphaBlock rely on.
     */
    private static byte[] dxt(int[] pix, int w, int h, int cc) {
        int bw = Math.max(1, (w + 3) / 4), bh = Math.max(1, (h + 3) / 4);
        int bs = cc == DXT1 ? 8 : 16;
        byte[] out = new byte[bw * bh * bs];
        int[] block = new int[16];
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) {
                for (int j = 0; j < 4; j++)
                    for (int i = 0; i < 4; i++)
                        block[j * 4 + i] = pix[Math.min(h - 1, by * 4 + j) * w
                                + Math.min(w - 1, bx * 4 + i)];
                int o = (by * bw + bx) * bs;
                if (cc == DXT3)
                    for (int i = 0; i < 16; i++) {
                        // Rounds 0..255 to 0..15, e.g. 128 gives (1920 + 127) / 255 = 8.
                        int a4 = ((block[i] >>> 24) * 15 + 127) / 255;
                        out[o + i / 2] |= (byte) (a4 << (i & 1) * 4);
                    }
                else if (cc == DXT5) alphaBlock(block, out, o);
                colourBlock(block, out, o + (cc == DXT1 ? 0 : 8), cc == DXT1);
            }
        return out;
    }

    /**
     * Writes the highest alpha first so a0 > a1 picks the eight-value palette; each pixel takes
     * the nearest entry, first match on ties.
     */
    static void alphaBlock(int[] block, byte[] out, int o) {
        int lo = 255, hi = 0;
        for (int p : block) {
            lo = Math.min(lo, p >>> 24);
            hi = Math.max(hi, p >>> 24);
        }
        out[o] = (byte) hi;
        out[o + 1] = (byte) lo;
        // With one alpha value the zeroed indices all select pa[0], which already equals it.
        if (hi == lo) return;
        int[] pa = alphaPalette(hi, lo);
        long bits = 0;
        for (int i = 0; i < 16; i++) {
            int a = block[i] >>> 24, best = 0, bestD = 1 << 30;
            for (int k = 0; k < 8; k++) {
                int d = Math.abs(pa[k] - a);
                if (d < bestD) {
                    bestD = d;
                    best = k;
                }
            }
            bits |= (long) best << i * 3;
        }
        for (int i = 0; i < 6; i++) out[o + 2 + i] = (byte) (bits >>> i * 8);
    }

    private static void colourBlock(int[] block, byte[] out, int o, boolean dxt1) {
        // Endpoints bound each channel over the block; in DXT1 pixels with alpha below 128 are
        // left out and become index 3.
        int[] lo = {255, 255, 255}, hi = {0, 0, 0};
        boolean trans = false;
        for (int p : block) {
            if (dxt1 && p >>> 24 < 128) {
                trans = true;
                continue;
            }
            int[] c = {p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF};
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], c[k]);
                hi[k] = Math.max(hi[k], c[k]);
            }
        }
        // Only when every pixel was left out as transparent; black endpoints are used.
        if (lo[0] > hi[0]) {
            lo = new int[]{0, 0, 0};
            hi = new int[]{0, 0, 0};
        }
        // Pull the endpoints slightly inward to reduce error.
        for (int k = 0; k < 3; k++) {
            // E.g. a range of 0..160 becomes 10..150.
            int inset = (hi[k] - lo[k]) / 16;
            lo[k] += inset;
            hi[k] -= inset;
        }
        int c0 = to565(hi[0], hi[1], hi[2]), c1 = to565(lo[0], lo[1], lo[2]);
        int[] pal = new int[4];
        if (trans) {
            // c0 <= c1 selects the 3-colour + transparent mode
            if (c0 > c1) {
                int t = c0;
                c0 = c1;
                c1 = t;
            }
            int r0 = expand565(c0), r1 = expand565(c1);
            pal[0] = r0;
            pal[1] = r1;
            pal[2] = mix(r0, r1, 1, 1, 2);
        } else {
            if (c0 < c1) {
                int t = c0;
                c0 = c1;
                c1 = t;
            }
            int r0 = expand565(c0), r1 = expand565(c1);
            pal[0] = r0;
            pal[1] = r1;
            pal[2] = mix(r0, r1, 2, 1, 3);
            pal[3] = mix(r0, r1, 1, 2, 3);
        }
        int bits = 0;
        // Without transparency, equal endpoints leave all indices 0, so every pixel decodes to c0
        // in either mode.
        if (c0 != c1 || trans) {
            for (int i = 0; i < 16; i++) {
                int p = block[i], rgb = p & 0xFFFFFF, idx;
                if (trans && p >>> 24 < 128) idx = 3;
                else {
                    idx = 0;
                    int bd = Integer.MAX_VALUE, n = trans ? 3 : 4;
                    for (int q = 0; q < n; q++) {
                        int d = dist(rgb, pal[q]);
                        if (d < bd) {
                            bd = d;
                            idx = q;
                        }
                    }
                }
                bits |= idx << i * 2;
            }
        }
        out[o] = (byte) c0;
        out[o + 1] = (byte) (c0 >> 8);
        out[o + 2] = (byte) c1;
        out[o + 3] = (byte) (c1 >> 8);
        w32(out, o + 4, bits);
    }

    private static int to565(int r, int g, int b) {
        // Rounds to 5/6/5 bits, e.g. 128 gives (128 * 31 + 127) / 255 = 16.
        return (r * 31 + 127) / 255 << 11 | (g * 63 + 127) / 255 << 5
                | (b * 31 + 127) / 255;
    }

    private static int expand565(int c) {
        int r = c >> 11 & 0x1F, g = c >> 5 & 0x3F, b = c & 0x1F;
        // Copies top bits into the low bits, so 31 gives 255 and red 16 gives 132.
        return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | b << 3 | b >> 2;
    }

    /**
     * Squared RGB distance; alpha is ignored.
     */
    private static int dist(int a, int b) {
        int dr = (a >> 16 & 0xFF) - (b >> 16 & 0xFF);
        int dg = (a >> 8 & 0xFF) - (b >> 8 & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }
}
