package com.alridex.mostwanted;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CarConverter {

    private static final class Solid {
        String name;
        int hash, flags, verts, tris, ngroups;
        List<byte[]> vb = new ArrayList<>();
        byte[] ib;
        byte[] groups, tex, sha, head;
    }

    static final class Failure extends Exception {
        final Reason reason;

        Failure(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        enum Reason { NO_CAR, NAME_TOO_LONG, UNSUPPORTED }
    }

    /**
     * Join the converted solids into one geometry container, its header
     * copied from the game's own file.
     */
    private static byte[] buildGeometry(List<Solid> solids, byte[] base)
            throws Failure {
        int[] actorsAt = first(base, 0x134002);
        if (actorsAt == null)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "the game's geometry has no table");

        byte[] actorsHead = sub(base, actorsAt[2],
                actorsAt[2] + actorsAt[1]);
        // With 3 solids the head is 280 bytes. Adding 24 bytes of table gives 304, so the data
        // starts at 384.
        int headLen = 8 + (24 + 48 + 96) + (32 + solids.size() * 24);
        int dataStart = align(headLen + solids.size() * 8, 0x80);

        List<Solid> ordered = new ArrayList<>(solids);
        // The mask sorts hashes as unsigned. A signed compare would put hashes with the top bit
        // set first.
        ordered.sort(Comparator.comparingLong(
                s -> s.hash & 0xFFFFFFFFL));

        Buf parts = new Buf();
        Buf actors = new Buf();
        Buf entries = new Buf();
        for (Solid solid : ordered) {
            // Each solid must start on a 128-byte boundary. The filler chunk's own 8-byte header
            // counts toward the gap, so 400 bytes in gives 104 bytes of filler and the solid
            // starts at 512. At 120 bytes in, an empty chunk alone closes the gap.
            if ((dataStart + parts.n & 127) != 0)
                parts.add(chunk(0, new byte[Math.floorMod(128 - (
                        dataStart + parts.n + 8) % 128, 128)]));
            // Takes its absolute offset, so it must come after the padding.
            byte[] copy = buildSolid(solid, dataStart + parts.n);
            actors.add(ints(solid.hash, 0));
            entries.add(ints(
                    solid.hash,
                    dataStart + parts.n,
                    copy.length,
                    copy.length,
                    0,
                    0));
            parts.add(copy);
        }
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
        // The filler chunk's body is sized so the parts begin exactly at dataStart. That is the
        // lead, plus the outer chunk's header, plus the filler's own header, plus its body.
        byte[] start = cat(new byte[][] {
                lead,
                chunk(0, fill(dataStart - (lead.length + 8) - 8, 0)),
                parts.bytes()
        });
        byte[] whole = chunk(0x80134000, start);
        // Zero-extended so the file ends on the 128-byte total written into the head.
        return whole.length < total
                ? Arrays.copyOf(whole, total) : whole;
    }

    private static int xboxFormat(String name) {
        return switch (name) {
            case "DXT1" -> 0x0C;
            case "DXT3" -> 0x0E;
            case "DXT5" -> 0x0F;
            default -> -1;
        };
    }

    private static int blockSize(String pcFormat) {
        return pcFormat.equals("DXT1") ? 8 : 16;
    }

    /* ---------- DXT shrinking: average each block of four into one ---------- */

    private static double[] rgb565(int word) {
        // Widens 5 and 6-bit channels to 8 bits by repeating the top bits. A 5-bit 31 becomes 255,
        // and 16 becomes 132.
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
            boolean fiveBit) {
        int c0 = u16(data, start), c1 = u16(data, start + 2);
        long codes = i32(data, start + 4) & 0xFFFFFFFFL;
        double[] a0 = rgb565(c0), a1 = rgb565(c1);
        double[][] palette;
        int clear;
        // DXT3 and DXT5 colour blocks always use four colours. Only DXT1 with c0 <= c1 has three
        // colours plus a transparent index 3. A clear value of 4 matches no index, so no texel
        // counts as transparent.
        if (fiveBit || c0 > c1) {
            palette = new double[][] { a0, a1, blend(a0, a1, 2, 1, 3),
                    blend(a0, a1, 1, 2, 3) };
            clear = 4;
        } else {
            palette = new double[][] { a0, a1, blend(a0, a1, 1, 1, 2),
                    { 0, 0, 0 } };
            clear = 3;
        }
        double[][] out = new double[4][];
        int index = 0;
        for (int row = 0; row <= 2; row += 2) {
            for (int col = 0; col <= 2; col += 2) {
                double red = 0, green = 0, blue = 0;
                int solid = 0;
                for (int y = row; y < row + 2; y++)
                    for (int x = col; x < col + 2; x++) {
                        // Two bits per texel in row-major order, so texel (x, y) sits at bit (y *
                        // 4 + x) * 2.
                        int texel = (int) (codes >>> (y * 4 + x) * 2 & 3);
                        double[] p = palette[texel];
                        red += p[0];
                        green += p[1];
                        blue += p[2];
                        if (texel != clear) solid++;
                    }
                // The fourth value is the number of opaque texels in the quarter, from 0 to 4.
                out[index++] = new double[] {
                        red / 4, green / 4, blue / 4, solid };
            }
        }
        return out;
    }

    /** Halve a texture in place, averaging each 2x2 of blocks into one. */
    private static void shrink(Texture texture) {
        int block = blockSize(texture.fmt);
        byte[] old = texture.px;
        int oldW = Math.max(1, (texture.w + 3) / 4);
        int oldH = Math.max(1, (texture.h + 3) / 4);
        // Never below 4, so at least one whole block remains.
        int newW = Math.max(4, texture.w / 2);
        int newH = Math.max(4, texture.h / 2);
        int newW4 = (newW + 3) / 4, newH4 = (newH + 3) / 4;
        byte[] out = new byte[newW4 * newH4 * block];
        double[][] colors = new double[16][];
        int[] alpha = new int[16];

        for (int by = 0; by < newH4; by++)
            for (int bx = 0; bx < newW4; bx++) {
                for (int fy = 0; fy < 2; fy++)
                    for (int fx = 0; fx < 2; fx++) {
                        // The source index is clamped, so an odd or single block count reuses the
                        // last row or column.
                        int sx = Math.min(bx * 2 + fx, oldW - 1);
                        int sy = Math.min(by * 2 + fy, oldH - 1);
                        int at = (sy * oldW + sx) * block;
                        // The colour block is always the last 8 bytes: all of a DXT1 block, or the
                        // second half of a 16-byte block.
                        double[][] quarters = blockQuarters(old, at + block
                                - 8, block == 16);
                        for (int q = 0; q < 4; q++) {
                            // Places quarter q of source block (fx, fy) in the new 4x4 block. For
                            // example fx 1, fy 0 and q 3 give texel 7, which is row 1, column 3.
                            int texel = (fy * 2 + (q >> 1)) * 4
                                    + fx * 2 + (q & 1);
                            colors[texel] = quarters[q];
                            if (block == 16)
                                alpha[texel] = alphaQuarter(old, at, q);
                        }
                    }
                int dst = (by * newW4 + bx) * block;
                if (block == 16)
                    for (int r = 0; r < 4; r++) {
                        // Each row of four 4-bit alphas packs into one 16-bit word, with the
                        // leftmost texel in the lowest nibble.
                        int word = alpha[r * 4] | alpha[r * 4 + 1] << 4
                                | alpha[r * 4 + 2] << 8
                                | alpha[r * 4 + 3] << 12;
                        put16(out, dst + r * 2, word);
                    }
                packBlock(out, dst + block - 8, colors, block);
            }
        texture.px = out;
        texture.w = newW;
        texture.h = newH;
    }

    /** Average a quarter of the 4-bit alpha block (DXT3/5). */
    private static int alphaQuarter(byte[] data, int start, int quarter) {
        int y0 = (quarter >> 1) * 2, x0 = (quarter & 1) * 2;
        int total = 0;
        for (int y = y0; y < y0 + 2; y++) {
            int row = u16(data, start + y * 2);
            for (int x = x0; x < x0 + 2; x++)
                total += (row >> x * 4) & 0xF;
        }
        // The result is truncated and stays within 0 to 15.
        return total / 4;
    }

    private static void packBlock(byte[] out, int at, double[][] colors,
            int block) {
        double[] hi = null, lo = null;
        double hiLv = 0, loLv = 0;
        int opaque = 0;
        for (double[] c : colors) {
            // A DXT1 cell is kept as opaque when at least 2 of its 4 source texels were. In DXT3
            // and DXT5 the alpha is stored apart, so every cell counts. The endpoints are the
            // brightest and darkest kept cells, judged by the sum of their channels.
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
        // With both endpoints zero the block is in three-colour mode, and all indices 3 make every
        // texel transparent.
        if (opaque == 0) {
            put16(out, at, 0);
            put16(out, at + 2, 0);
            put32(out, at + 4, 0xFFFFFFFF);
            return;
        }

        // A DXT1 block with any transparent cell needs the three-colour mode, which is chosen by
        // c0 <= c1. So the smaller word goes first.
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
            if (w0 < w1) {
                int swap = w0;
                w0 = w1;
                w1 = swap;
            }
            // Equal endpoints would read as three-colour mode. Instead every texel takes index 0,
            // which keeps the block fully opaque.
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
            // In three-colour mode, index 3 is transparent black.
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
        int hash, w, h;
        String name, fmt;
        byte[] px;
    }

    private static final Pattern DXT;

    private static List<Texture> readModTextures(byte[] zone)
            throws Failure {
        List<int[]> all = walkAll(zone, 0, zone.length);
        int[] table = null;
        for (int[] chunk : all)
            if (chunk[0] == 0x33310003) table = chunk;
        if (table == null)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "TEXTURES.BIN is not a compressed pack");

        List<Texture> textures = new ArrayList<>();
        // Each table entry is 24 bytes and starts with the hash, offset, packed size and unpacked
        // size.
        for (int at = 0; at + 24 <= table[1]; at += 24) {
            int hash = i32(zone, table[2] + at);
            int real = i32(zone, table[2] + at + 4);
            int size = i32(zone, table[2] + at + 8);
            int raw = i32(zone, table[2] + at + 12);
            byte[] record = unpack(sub(zone, real, real + size), raw);

            // The last match of the hash marks the record. Its name is in the 24 bytes before it,
            // and width and height are at +32 and +34.
            int aligned = rfind(record, ints(hash));
            if (aligned < 24)
                throw new Failure(Failure.Reason.UNSUPPORTED,
                        "a texture has no record");
            Texture texture = new Texture();
            texture.hash = hash;
            texture.name = text(record, aligned - 24, aligned);
            texture.w = u16(record, aligned + 32);
            texture.h = u16(record, aligned + 34);
            String own = latin(record, aligned,
                    record.length - aligned);
            Matcher dxt = DXT.matcher(own);
            // Textures whose record names no DXT format are left out.
            if (!dxt.find()) continue;
            texture.fmt = dxt.group();
            if (xboxFormat(texture.fmt) < 0)
                throw new Failure(Failure.Reason.UNSUPPORTED,
                        texture.name + " is " + texture.fmt);
            // For example, 256x128 DXT1 is 64 * 32 blocks of 8 bytes, which is 16384.
            int needed = ((texture.w + 3) / 4) * ((texture.h + 3) / 4)
                    * blockSize(texture.fmt);
            // Keeps the leading bytes of the record, zero-filled if the record is shorter.
            texture.px = Arrays.copyOf(record, needed);
            textures.add(texture);
        }
        return textures;
    }

    private static void shrinkTextures(List<Texture> textures, int budget,
            Consumer<String> report) {
        long start = total(textures);
        while (total(textures) > budget) {
            Texture biggest = textures.get(0);
            for (Texture t : textures)
                if (t.px.length > biggest.px.length) biggest = t;
            // Stops as soon as the largest texture has a side of 32 or less, even if the total is
            // still over budget.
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
        int[] table = null;
        for (int[] chunk : walkAll(zone, 0, zone.length))
            if (chunk[0] == 0x33310003) table = chunk;
        Map<String, byte[]> found = new HashMap<>();
        if (table != null) {
            // Only JDLZ-packed records are read, and the search ends once both formats are found.
            for (int at = 0; at + 24 <= table[1] && found.size() < 2;
                    at += 24) {
                int real = i32(zone, table[2] + at + 4);
                int size = i32(zone, table[2] + at + 8);
                if (!isJdlz(zone, real)) continue;
                byte[] record = jdlzDecode(
                        sub(zone, real, real + size));
                byte[] meta = sub(record,
                        Math.max(0, record.length - 172), record.length);
                // The format code after the marker words matches xboxFormat: 0x0C is DXT1 and 0x0E
                // is DXT3.
                if (!found.containsKey("DXT1")
                        && find(meta, ints(0x0302, 0x0303, 0x0C), 0) >= 0)
                    found.put("DXT1", meta);
                if (!found.containsKey("DXT3")
                        && find(meta, ints(0x0302, 0x0303, 0x0E), 0) >= 0)
                    found.put("DXT3", meta);
            }
        }
        if (found.size() < 2)
            throw new Failure(Failure.Reason.UNSUPPORTED,
                    "no Xbox texture record to copy from");
        byte[] dxt5 = found.get("DXT3").clone();
        int fmt = find(dxt5, ints(0x0302, 0x0303, 0x0E), 0);
        // Sets the copied format word to 0x0F, the DXT5 code.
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
        byte[] head = sub(base, directory[2],
                directory[2] + directory[1]);
        byte[] more = sub(base, texturesAt[2],
                texturesAt[2] + texturesAt[1]);
        String name = "Global\\Pipeline\\CarTemplateTextures_" + modCar
                + ".tpk";
        // The name is zero-padded or cut to the 64-byte field at offset 32.
        System.arraycopy(Arrays.copyOf(latin(name), 64), 0, head, 32, 64);
        put32(head, 96, bhash(name));
        put32(more, 12, bhash(name));

        List<Texture> ordered = new ArrayList<>(textures);
        ordered.sort(Comparator.comparingLong(t -> t.hash & 0xFFFFFFFFL));
        List<byte[]> payloads = new ArrayList<>();
        Buf names = new Buf();
        int cursor = 0;
        for (Texture texture : ordered) {
            byte[] record = templates.get(texture.fmt).clone();
            byte[] label = latin(texture.name);
            Arrays.fill(record, 0, 24, (byte) 0);
            // At most 23 characters, so a zero byte always ends the name.
            System.arraycopy(label, 0, record, 0,
                    Math.min(label.length, 23));
            put32(record, 24, texture.hash);
            int length = texture.px.length;
            put32(record, 36, cursor);
            put32(record, 40, cursor + length);
            put32(record, 44, length);
            put32(record, 48, 0);
            put32(record, 52, length);
            put16(record, 56, texture.w);
            put16(record, 58, texture.h);
            record[60] = (byte) ilog2(texture.w);
            record[61] = (byte) ilog2(texture.h);

            // Pads so that pixels, padding and record together end 8 bytes past a 16-byte
            // boundary. A 16384-byte DXT1 image with a 172-byte record gets 12 bytes of padding,
            // for 16568 in all.
            int pad = Math.floorMod(8 - (length + record.length), 16);
            payloads.add(cat(texture.px, new byte[pad], record));
            names.add(ints(texture.hash, 0));
            // The next texture's offset in the unpacked data is rounded up to 128 bytes.
            cursor = align(cursor + length, 0x80);
        }

        // Sized with an empty info table, which has the final length.
        byte[][] bodies = textureHead(head, more, names.bytes(),
                new byte[ordered.size() * 24]);
        // Offsets are absolute from the start of the file. They count the headers of the
        // 0xB3300000, 0xB3320000 and 0x33320002 chunks that wrap the heads, so the heads must have
        // their final length here.
        int dataStart = bodies[0].length + 16 + bodies[1].length + 8;

        Buf data = new Buf(fill(align(dataStart, 0x80) - dataStart, 17));
        Buf infos = new Buf();
        for (int i = 0; i < payloads.size(); i++) {
            byte[] payload = payloads.get(i);
            byte[] encoded = jdlzEncode(payload);
            // A failed round trip aborts the build instead of writing a pack the game could not
            // unpack.
            if (!Arrays.equals(jdlzDecode(encoded), payload))
                throw new IllegalStateException(
                        "JDLZ encoder failed its round trip");
            int hash = ordered.get(i).hash;
            infos.add(ints(hash, dataStart + data.n, encoded.length,
                    payload.length, 0x0100, 0));
            data.add(encoded);
            // Each packed payload is followed by zeros up to the next 16-byte boundary of the
            // file.
            data.zeros(align(data.n + dataStart, 16) - dataStart
                    - data.n);
        }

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
        return i32(latin(text), 0);
    }

    private static byte[] packFloat(String text) {
        try {
            return ints(
                    Float.floatToRawIntBits(
                            (float) Double.parseDouble(text))
            );
        } catch (NumberFormatException e) {
            // Text that is not a number gives null.
            return null;
        }
    }
}
