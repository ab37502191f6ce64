package com.alridex.mostwanted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CarConverter {
    private static final Set<Integer> REFLECTIVE;
    private static final Set<Integer> MATTE;
    private static final double[] LOD_SHARE;
    private static final Pattern ATTACHMENT;

    static final class Failure extends Exception {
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
        // For example, with headerLen 0 and align 16, the payload starts at 16, so 8 bytes of 0x11
        // follow the 8-byte header.
        int payloadOffset = align(8 + headerLen, align);
        return chunk(id, cat(fill(payloadOffset - (8 + headerLen), 0x11), payload));
    }

    // Decodes a solid block: JDLZ, RAWW, or stored as is.
    private static byte[] unpack(byte[] block, int uncompressedSize) throws Failure {
        if (isJdlz(block, 0)) return jdlzDecode(block);
        String magic = block.length >= 4 ? latin(block, 0, 4) : "";
        if (magic.equals("RAWW")) {
            if (block.length < 16) throw new Failure(Failure.Reason.UNSUPPORTED, "a RAWW block too short");
            int uncompressed = i32(block, 8);
            // This is computed in long so that a huge size cannot overflow past the check.
            if (uncompressed < 0 || 16L + uncompressed > block.length)
                throw new Failure(Failure.Reason.UNSUPPORTED, "a RAWW block's size");
            return Arrays.copyOfRange(block, 16, 16 + uncompressed);
        }
        if (magic.equals("HUFF") || magic.equals("COMP") || magic.equals("LZMA"))
            throw new Failure(Failure.Reason.UNSUPPORTED, "packed as " + magic);
        // A stored block is cut to its uncompressed size.
        return Arrays.copyOf(block, Math.min(uncompressedSize, block.length));
    }

    private static List<byte[]> readModSolids(byte[] geometry) throws Failure {
        int[] table = first(geometry, 0x134004);
        if (table == null) throw new Failure(Failure.Reason.UNSUPPORTED, "GEOMETRY.BIN has no solid table");
        List<byte[]> solids = new ArrayList<>();
        // The table holds 24-byte entries, each giving an offset and the compressed and
        // uncompressed sizes of one solid.
        for (int position = 0; position + 24 <= table[1]; position += 24) {
            int section = table[2] + position;
            int offset = i32(geometry, section + 4);
            int compressed = i32(geometry, section + 8);
            int uncompressed = i32(geometry, section + 12);
            solids.add(unpack(sub(geometry, offset, Math.max(compressed, uncompressed) + offset), uncompressed));
        }
        return solids;
    }

    // Besides the usual payload start, accepts zero padding up to the next alignment
    // boundary when the rest of the chunk still splits into whole entries.
    private static int modPayload(byte[] solid, int payload, int size, int entryAlign, int entrySize) {
        int plain = payload(solid, payload, size);
        if (plain != payload) return plain;
        int end = payload + size;
        int aligned = align(payload, entryAlign);
        // Alignment is only used when it actually moves the start, stays inside the chunk and
        // leaves whole entries. The skipped bytes must also all be zero.
        if (aligned == payload || aligned > end || (end - aligned) % entrySize != 0) return payload;
        for (int i = payload; i < aligned; i++)
            if (solid[i] != 0) return payload;
        return aligned;
    }

    // Sets or clears the reflective flag for listed shaders.
    private static int reflective(int shader, int flags) {
        if (REFLECTIVE.contains(shader)) return flags | 0x100;
        if (MATTE.contains(shader)) return flags & ~0x100;
        return flags;
    }

    // Rebuilds a mod solid in the target layout, named one level letter further down,
    // with its groups split so that each vertex buffer fits 16-bit indices.
    private static Solid convertSolid(byte[] solid, String name) {
        byte[] texture = new byte[0], shaderHash = new byte[0];
        byte[] info = null, groups = null, indices = null, vertices = null;
        for (int[] chunk : walkAll(solid, 0, solid.length))
            switch (chunk[0]) {
                case 0x134011 -> info = sub(solid, chunk[2], chunk[2] + chunk[1]);
                // Entries are 104-byte groups, 2-byte indices and 36-byte vertices.
                case 0x134B02 -> groups = sub(solid, modPayload(solid, chunk[2], chunk[1], 16, 104), chunk[2] + chunk[1]);
                case 0x134B03 -> indices = sub(solid, modPayload(solid, chunk[2], chunk[1], 16, 2), chunk[2] + chunk[1]);
                case 0x134B01 -> vertices = sub(solid, modPayload(solid, chunk[2], chunk[1], 128, 36), chunk[2] + chunk[1]);
                case 0x134013 -> { shaderHash = sub(solid, chunk[2], chunk[2] + chunk[1]); }
                case 0x134012 -> { texture = sub(solid, chunk[2], chunk[2] + chunk[1]); }
            }
        if (info == null || info.length < 0xA0 || groups == null || indices == null || vertices == null) return null;
        String solidName = text(info, 0xA0, info.length);
        int suffix = solidName.indexOf('_');
        // If the stored hash does not match the solid's own name but does match the given prefix
        // plus the same suffix, the solid takes that prefixed name.
        if (suffix > 0 && i32(info, 16) != bhash(solidName) && i32(info, 16) == bhash(name + solidName.substring(suffix)))
            solidName = name + solidName.substring(suffix);
        int level = solidName.isEmpty() ? -1 : "ABCD".indexOf(solidName.charAt(solidName.length() - 1));
        // The name must end in '_' followed by A to D. Names ending in E or anything else are
        // skipped, because there is no further level to move to.
        if (level < 0 || solidName.length() < 2 || solidName.charAt(solidName.length() - 2) != '_') return null;

        Solid out = new Solid();
        // For example, "X_A" becomes "X_B", and "X_D" becomes "X_E".
        out.name = solidName.substring(0, solidName.length() - 1) + "BCDE".charAt(level);
        out.hash = bhash(out.name);

        int totalIndices = indices.length / 2;
        Buf newGroups = new Buf(), newIndices = new Buf();
        int indexTotal = 0, vertexTotal = 0, flags = 0;
        for (int struct = 0; struct < groups.length / 104; struct++) {
            int groupFlags = i32(groups, struct * 104 + 56) & 0x1FFFF;
            int shaderId = groups[struct * 104 + 29] & 0xFF;
            /**
             * The shader id is only used when the shader table has an 8-byte entry for it.
             */
            if ((shaderId * 8 + 4) <= shaderHash.length)
                groupFlags = reflective(i32(shaderHash, shaderId * 8), groupFlags);

            int firstVert = i32(groups, struct * 104 + 64), firstIndex = i32(groups, struct * 104 + 68);
            /**
             * The value at +64 is taken as a triangle count of three indices each, and the end is
             * clamped to the buffer. For example, first index 30 and a value of 10 end at index
             * 60.
             */
            int end = Math.min(firstIndex + firstVert * 3, totalIndices);
            int i = firstIndex;
            // Every source group yields at least one group, even an empty one.
            do {
                Map<Integer, Integer> remap = new HashMap<>();
                int chunkIndices = 0;
                Buf chunkData = new Buf();
                while (i + 3 <= end) {
                    // Stop one triangle early, so that a whole triangle, with up to three new
                    // vertices, always fits. This keeps every remapped index below 0xFFFF and the
                    // chunk's index count within 16 bits.
                    if (chunkIndices + 3 > 0xFFFC || remap.size() + 3 > 0xFFF0) break;
                    for (int k = 0; k < 3; k++) {
                        int oldVert = u16(indices, (i + k) * 2);
                        Integer newVert = remap.get(oldVert);
                        if (newVert == null) {
                            newVert = remap.size();
                            remap.put(oldVert, newVert);
                            int vertex = oldVert * 36;
                            // Source vertices are 36 bytes and output vertices are 32. The bytes
                            // at 0 and 12 are kept, and the 8 bytes at 28 move between them.
                            // solidTriangles reads positions with this 32-byte stride.
                            chunkData.add(vertices, vertex, 12).add(vertices, vertex + 28, 8).add(vertices, vertex + 12, 12);
                        }
                        byte[] buffer = new byte[2];
                        put16(buffer, 0, newVert);
                        newIndices.add(buffer);
                        chunkIndices++;
                    }
                    i += 3;
                }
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
        // An odd index count gets one zero index as padding, so the buffer length stays a multiple
        // of 4 bytes.
        if ((indexTotal & 1) != 0) newIndices.zeros(2);
        out.groups = newGroups.bytes();
        out.ib = newIndices.bytes();
        // Group flags carry 17 bits, but the solid keeps only the low 16.
        out.flags = flags & 0xFFFF;
        out.verts = vertexTotal;
        out.tex = texture;
        out.sha = shaderHash;
        out.tris = indexTotal / 3;

        byte[] head = Arrays.copyOf(info, 0xA0);
        put32(head, 0x0C, 0x400016);
        put32(head, 0x10, out.hash);
        put32(head, 0x14, out.tris);
        double span = 0;
        for (int axis = 0; axis < 3; axis++) {
            double side = (double) f32(head, 0x30 + axis * 4) - f32(head, 0x20 + axis * 4);
            span += side * side;
        }
        // The radius is half the bounding-box diagonal, with a floor of 0.001 so the division
        // below never divides by zero. For example, a 2×2×1 box has a diagonal of 3 and a radius
        // of 1.5.
        double radius = Math.max(0.001, Math.sqrt(span) / 2);
        putF(head, 0x98, (float) radius);
        putF(head, 0x9C, (float) (out.tris / radius));
        // The name is NUL-terminated and zero-padded to 4 bytes. For example, a 6-character name
        // takes 7 bytes plus 1 pad byte.
        out.head = cat(head, latin(out.name + "\0"), fill(align(out.name.length() + 1, 4) - (out.name.length() + 1), 0));
        return out;
    }

    private static long solidBytes(Solid solid) {
        long bytes = solid.ib.length;
        // Each vertex buffer is counted with 128 bytes of overhead.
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
        int high = 1;
        for (Solid solid : solids) high = Math.max(high, solid.tris);
        int low = 1;
        while (low < high) {
            // Rounding up the midpoint guarantees progress when low = target. The result is never
            // below 1, even when no cap meets the budget.
            int target = (low + high + 1) >>> 1;
            long bytes = 0;
            // Each solid's size is estimated as shrinking in proportion to the share of triangles
            // it keeps.
            for (Solid solid : solids) bytes += Math.min(solid.tris, target) * solidBytes(solid) / Math.max(solid.tris, 1);
            if (bytes <= budget) low = target;
            else high = target - 1;
        }
        return low;
    }

    // Shrinks the geometry to its budget: first each part's finest level, then the
    // coarser levels as shares of it, then the finest levels again if still too large.
    private static void reduceLods(List<Solid> solids, Consumer<String> log) {
        Map<String, Solid> finest = new HashMap<>();
        for (Solid solid : solids) {
            String part = solid.name.substring(0, solid.name.length() - 1);
            Solid known = finest.get(part);
            // The finest level is the lowest letter among the solids of one part.
            if (known != null && solid.name.compareTo(known.name) >= 0) continue;
            finest.put(part, solid);
        }
        long before = totalBytes(solids);
        for (Solid solid : solids)
            if (solid.verts > 60000)
                reduceSolid(solid, (int) (solid.tris * 60000.0 / solid.verts),
                        solid == finest.get(solid.name.substring(0, solid.name.length() - 1)));
        double shares = 0;
        for (double share : LOD_SHARE) shares += share;
        List<String> parts = new ArrayList<>(finest.keySet());
        Collections.sort(parts);
        List<Solid> finestLevels = new ArrayList<>();
        for (String part : parts) finestLevels.add(finest.get(part));
        // The finest levels get the total budget divided by the sum of level shares, so that they
        // and their coarser levels together fit.
        long finestBudget = (long) (12582912.0 / shares);
        // At most four passes are made, since a reduction need not land exactly on the cap.
        for (int pass = 0; pass < 4 && totalBytes(finestLevels) > finestBudget; pass++) {
            int cap = triangleCap(finestLevels, finestBudget);
            for (Solid solid : finestLevels) reduceSolid(solid, cap, true);
        }
        for (Solid solid : solids) {
            Solid top = finest.get(solid.name.substring(0, solid.name.length() - 1));
            // Steps counts the letters below the finest level. Steps past the table's end use the
            // last share.
            int steps = solid.name.charAt(solid.name.length() - 1) - top.name.charAt(top.name.length() - 1);
            if (steps > 0)
                reduceSolid(solid, (int) (top.tris * LOD_SHARE[Math.min(steps, LOD_SHARE.length - 1)]), false);
        }
        for (int pass = 0; pass < 4 && totalBytes(solids) > 12582912L; pass++) {
            // The finest levels get their current size minus the overshoot of the whole set.
            int cap = triangleCap(finestLevels, totalBytes(finestLevels) - (totalBytes(solids) - 12582912L));
            for (Solid solid : finestLevels) reduceSolid(solid, cap, true);
        }
        log.accept("geometry: " + before / 1024L + " KB, to " + totalBytes(solids) / 1024L + " KB");
    }

    // Folds attachment solids into their bodies; style attachments are dropped.
    private static boolean mergeAttachments(List<Solid> solids, Consumer<String> log) {
        // The loop walks a sorted copy, so removing from solids during it is allowed and the merge
        // order is fixed by name.
        List<Solid> sorted = new ArrayList<>(solids);
        sorted.sort(Comparator.comparing(solid -> solid.name));
        Map<String, Solid> byName = new HashMap<>();
        for (Solid solid : solids) byName.put(solid.name, solid);
        int merged = 0, dropped = 0;
        for (Solid solid : sorted) {
            Matcher match = ATTACHMENT.matcher(solid.name);
            if (!match.matches()) continue;
            if (match.group(2).startsWith("STYLE")) {
                solids.remove(solid);
                dropped++;
                continue;
            }
            String body = match.group(1) + match.group(2) + "_BODY_" + match.group(3);
            Solid owner = byName.get(body);
            if (owner == null) {
                // With no body present, the first attachment becomes the body, and later
                // attachments for that part merge into it.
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
        for (int attempt = 0; attempt < 4; attempt++) {
            if (target.verts + addition.verts <= 60000 && mergeSolid(target, addition)) return true;
            double fit = 60000.0 / Math.max(target.verts + addition.verts, 1);
            reduceSolid(target, (int) (target.tris * fit), true);
            reduceSolid(addition, (int) (addition.tris * fit), true);
        }
        // After four reductions, one last try is made, which may still fail.
        return mergeSolid(target, addition);
    }

    private static void renameSolid(Solid solid, String name) {
        solid.name = name;
        solid.hash = bhash(name);
        solid.head = cat(Arrays.copyOf(solid.head, 0xA0), latin(name + "\0"),
                fill(align(name.length() + 1, 4) - (name.length() + 1), 0));
        put32(solid.head, 0x10, solid.hash);
    }

    // Index of an 8-byte entry in the table, appended when not yet present.
    private static int tableEntry(Buf table, byte[] texture, int src) {
        // Entries equal in all 8 bytes share one index.
        for (int offset = 0; offset + 8 <= table.n; offset += 8)
            if (i32(table.a, offset) == i32(texture, src)
                    && i32(table.a, offset + 4) == i32(texture, src + 4))
                return offset / 8;
        table.add(texture, src, 8);
        return table.n / 8 - 1;
    }

    private static int indexCount(Solid solid) {
        int count = 0;
        for (int struct = 0; struct < solid.ngroups; struct++)
            count += u16(solid.groups, struct * 96 + 32);
        return count;
    }

    private static boolean mergeSolid(Solid dst, Solid src) {
        Buf texture = new Buf(), shaderHash = new Buf();
        texture.add(dst.tex);
        shaderHash.add(dst.sha);

        int[] textureMap = new int[src.tex.length / 8];
        for (int i = 0; i < textureMap.length; i++) textureMap[i] = tableEntry(texture, src.tex, i * 8);
        int[] shaderMap = new int[src.sha.length / 8];
        for (int i = 0; i < shaderMap.length; i++) shaderMap[i] = tableEntry(shaderHash, src.sha, i * 8);

        // The tables are local buffers, so returning here leaves dst unchanged. Table counts must
        // fit the single bytes at head 0x19 and 0x1A.
        if (dst.verts + src.verts > 0xFFFF || texture.n / 8 > 255 || shaderHash.n / 8 > 255) return false;

        int dstIndices = indexCount(dst), srcIndices = indexCount(src);
        byte[] srcGroups = src.groups.clone();
        for (int struct = 0; struct < src.ngroups; struct++) {
            put32(srcGroups, struct * 96 + 36, textureMap[i32(srcGroups, struct * 96 + 36) & 0xFF]);
            /**
             * The source groups' index starts move past dst's indices.
             */
            put32(srcGroups, struct * 96 + 44, i32(srcGroups, struct * 96 + 44) + dstIndices);
            put32(srcGroups, struct * 96 + 64, shaderMap[i32(srcGroups, struct * 96 + 64) & 0xFF]);
        }
        Buf combinedIndices = new Buf();
        // Only counted indices are copied, which drops the padding of either buffer before it is
        // reapplied below.
        combinedIndices.add(dst.ib, 0, dstIndices * 2).add(src.ib, 0, srcIndices * 2);
        if (((dstIndices + srcIndices) & 1) != 0) combinedIndices.zeros(2);
        dst.ib = combinedIndices.bytes();
        dst.groups = cat(dst.groups, srcGroups);
        // There is one vertex buffer per group, kept in group order, because solidTriangles takes
        // buffer k for group k.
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
        List<double[]> triangles = new ArrayList<>();
        for (int struct = 0; struct < solid.ngroups; struct++) {
            int indices = u16(solid.groups, struct * 96 + 32);
            int offset = i32(solid.groups, struct * 96 + 44);
            byte[] vertices = solid.vb.get(struct);
            for (int i = 0; i + 3 <= indices; i += 3) {
                double[] triangle = new double[9];
                for (int v = 0; v < 3; v++) {
                    int base = u16(solid.ib, (offset + i + v) * 2) * 32;
                    for (int axis = 0; axis < 3; axis++)
                        triangle[v * 3 + axis] = f32(vertices, base + axis * 4);
                }
                triangles.add(triangle);
            }
        }
        return triangles;
    }

    private static final class Solid {
        String name;
        int hash, verts, tris, flags, ngroups;
        List<byte[]> vb = new ArrayList<>();
        byte[] head, groups, ib, tex, sha;
    }
}
