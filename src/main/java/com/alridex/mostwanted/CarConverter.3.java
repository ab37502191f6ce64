package com.alridex.mostwanted;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

final class CarConverter {
    private static final Pattern NOT_BODY;

    /** Where the wheels sit, measured from the body and a front tire. */
    private static final class WheelPlaces {
        double frontX, rearX; // x centre of each wheel arch
        double frontY, rearY; // side offset of each axle's wheel
        double radius, width;
    }

    /** A geometry solid plus every one of its sub-chunks. */
    private static final class Solid {
        byte[] head, tex, sha;
        int hash, tris, verts, ngroups;
        int flags;
        byte[] groups, ib;
        List<byte[]> vb = new ArrayList<>();
        String name;
    }

    static final class Failure extends Exception {
        final Reason reason;

        Failure(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        enum Reason {
            NO_CAR,
            NAME_TOO_LONG,
            UNSUPPORTED
        }
    }

    /**
     * Finds the wheel arches in the body's base solids and takes the wheel size
     * from the front tire. Returns null if the measurements are not plausible.
     */
    private static WheelPlaces measureWheels(List<Solid> solids) {
        double[] tire = null;
        List<double[]> body = new ArrayList<>();
        List<Solid> sorted = new ArrayList<>(solids);
        // Sorting by name makes the result independent of input order. If several front tires
        // match, the last one by name wins.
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
        double binWidth = 0.02;
        // One bin more than the largest index x can reach, so bin never overflows for points
        // within the body's extent.
        int nbins = (int) ((maxX - minX) / binWidth) + 2;
        double[] ground = new double[nbins];
        java.util.Arrays.fill(ground, Double.NaN);
        for (double[] t : body) {
            double yMin = Math.min(Math.abs(t[1]), Math.min(Math.abs(t[4]), Math.abs(t[7])));
            // Only the outer skin counts: a triangle is skipped if any corner lies inside 70% of
            // the widest |y|.
            if (yMin < maxWidth * 0.7) {
                continue;
            }
            double ax = t[3] - t[0], ay = t[4] - t[1], az = t[5] - t[2];
            double bx = t[6] - t[0], by = t[7] - t[1], bz = t[8] - t[2];
            double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Keeps non-degenerate triangles whose normal is at least half sideways (|ny| of at
            // least 0.5 of its length).
            if (len == 0 || Math.abs(ny) / len < 0.5) {
                continue;
            }
            // Sample each edge of the triangle at bin spacing.
            for (int e = 0; e < 3; e++) {
                int a = e * 3, b = (e + 1) % 3 * 3;
                // At least one step, so f never divides by zero, and an edge along z is sampled at
                // both ends.
                int steps = (int) (Math.abs(t[a] - t[b]) / binWidth) + 1;
                for (int s = 0; s <= steps; s++) {
                    double f = s / (double) steps;
                    double x = t[a] + (t[b] - t[a]) * f;
                    double z = t[a + 2] + (t[b + 2] - t[a + 2]) * f;
                    int bin = (int) ((x - minX) / binWidth);
                    if (Double.isNaN(ground[bin]) || z < ground[bin]) {
                        ground[bin] = z;
                    }
                }
            }
        }
        double[] grounded = java.util.Arrays.stream(ground).filter(z -> !Double.isNaN(z)).sorted().toArray();
        if (grounded.length == 0) {
            return null;
        }
        // Lower quartile of the lowest z, raised by 12% of the body's height.
        double floor = grounded[grounded.length / 4] + (maxZ - minZ) * 0.12;
        double centreX = (minX + maxX) / 2;
        // Runs of bins above the floor (or empty) are wheel arches; the longest
        // run ahead of the middle is the front one, the longest behind it the rear.
        double span = maxX - minX, stride = span * 0.04;
        double[] front = null, rear = null;
        int run = -1;
        // Running one past the last bin forces an open run to close.
        for (int i = 0; i <= nbins; i++) {
            double x = minX + i * binWidth;
            // The outer 4% at each end is never arch. Bins with no side skin count as high. The
            // floor is the lower-quartile ground z plus 12% of height: with 40 sampled bins and a
            // 1.2 height, ground[10] + 0.144.
            boolean high = i < nbins && x > minX + stride && x < maxX - stride && (Double.isNaN(ground[i]) || ground[i] > floor);
            if (high && run < 0) {
                run = i;
            } else if (!high && run >= 0) {
                // A run must exceed 8% of the length, for example 0.36 for a length of 4.5.
                if ((i - run) * binWidth > span * 0.08) {
                    double[] range = { minX + run * binWidth, x };
                    // The front is the +x half.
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
        // A tire reaching below y = 0 pulls the wheel inward by that much. A tire at positive y
        // never moves it outward.
        w.frontY = frontY + Math.min(tire[0], 0);
        w.rearY = rearY + Math.min(tire[0], 0);
        w.radius = (tire[3] - tire[2]) / 2;
        w.width = tire[1] - tire[0];
        // Measurements below 0.4 side offset, or with a radius outside 0.1 to 0.7, are rejected as
        // not plausible.
        if (w.frontY < 0.4 || w.rearY < 0.4 || w.radius < 0.1 || w.radius > 0.7) {
            return null;
        }
        return w;
    }

    /** Reads every solid of a built geometry file together with its sub-chunks. */
    private static List<Solid> readBuiltSolids(byte[] car) {
        List<Solid> out = new ArrayList<Solid>();
        Solid cur = null;
        // Chunks before the first solid header are skipped. Repeated texture, shader or group
        // chunks overwrite earlier ones, but vertex buffers accumulate in order, one per group.
        for (int[] n : walkAll(car, 0, car.length)) {
            int off = n[2], len = n[1], end = off + len;
            if (n[0] == 0x134011) {
                cur = new Solid();
                cur.head = sub(car, off, end);
                cur.name = text(cur.head, 0xA0, cur.head.length);
                cur.hash = i32(cur.head, 0x10);
                cur.tris = i32(cur.head, 0x14);
                // Empty defaults let buildSolid write these chunks even when the file had none.
                cur.tex = new byte[0];
                cur.sha = new byte[0];
                out.add(cur);
                continue;
            }
            if (cur == null) {
                continue;
            }
            int p = payload(car, off, len);
            switch (n[0]) {
                case 0x134012:
                    cur.tex = sub(car, off, end);
                    break;
                case 0x134013:
                    cur.sha = sub(car, off, end);
                    break;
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
        boolean changed = false;
        byte[] shadows = null;
        int pointerAt = -1;
        for (int[] n : walkAll(car, 0, car.length)) {
            int off = n[2], len = n[1], end = off + len;
            switch (n[0]) {
                // Shader table and header position are per solid, so one solid's table never sets
                // another solid's group flags.
                case 0x134011: // fresh solid: forget the last solid's data
                    shadows = null;
                    pointerAt = -1;
                    break;
                case 0x134013:
                    shadows = sub(car, off, end);
                    break;
                case 0x134B00:
                    // The header chunk must come before the group chunk within a solid, or the
                    // header flags are not updated.
                    pointerAt = payload(car, off, len);
                    break;
                case 0x134B02:
                    if (shadows == null) {
                        break;
                    }
                    int p = payload(car, off, len), descriptors = 0;
                    // Group descriptors are 96 bytes each: shader index byte at 64, flags word at
                    // 40. Shader entries are 8 bytes each, and their first word is used.
                    for (; p + 96 <= end; p += 96) {
                        int shader = car[p + 64] & 0xFF;
                        int at = p + 40, word = i32(car, at);
                        int base = shader * 8;
                        // A shader index past the table's end leaves the word as it is.
                        int flags = base + 4 <= shadows.length
                                ? reflective(i32(shadows, base), word) : word;
                        if (flags != word) {
                            put32(car, at, flags);
                            changed = true;
                        }
                        descriptors |= flags;
                    }
                    if (pointerAt >= 0) {
                        int present = u16(car, pointerAt + 4);
                        // Header flags are only ever widened, never cleared, and only the low 16
                        // bits of the ORed group flags count.
                        if ((present | (descriptors & 0xFFFF)) != present) {
                            put16(car, pointerAt + 4, present | (descriptors & 0xFFFF));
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
        byte[] data = Files.readAllBytes(car.toPath());
        // Relighting is written out even when the geometry is not later re-emitted. The solids
        // below are read from the relit bytes.
        if (relight(data)) {
            File out = new File(car.getPath() + ".new");
            // Writing to a side file and then replacing keeps the original whole if the write
            // fails.
            Files.write(out.toPath(), data);
            Files.move(out.toPath(), car.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.accept(car.getParentFile().getName() + ": reflection flags set by shader");
        }
        List<Solid> solids = readBuiltSolids(data);
        if (solids.isEmpty()) {
            return;
        }
        for (Solid s : solids) {
            // Every group needs its own vertex buffer and a 96-byte descriptor. One solid failing
            // this stops all reduction for the file.
            if (s.groups == null || s.ib == null
                    || s.vb.size() != s.ngroups
                    || s.groups.length != s.ngroups * 96) {
                return; // not the shape we can safely re-emit
            }
        }

        // 12_648_448 bytes is 12 MiB plus 64 KiB.
        boolean overBudget = car.length() > 12_648_448L;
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
        if (s.tris <= tris) {
            return;
        }
        Object[] best = null;
        int lo = 2, hi = 1024;
        while (lo <= hi) {
            // Assumes a finer grid never yields fewer triangles. The search keeps the largest cell
            // count within budget, after about ten full clustering passes.
            int mid = (lo + hi) >>> 1;
            Object[] r = clusterSolid(s, mid);
            if ((int) r[4] <= tris) {
                best = r;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // No grid fitted, so the 2-cell result is computed again rather than kept from the search.
        if (best == null) {
            // Even the coarsest grid exceeds the budget: take the coarsest.
            best = clusterSolid(s, 2);
        }
        applyMesh(s, (byte[]) best[0], castVb(best[1]), (byte[]) best[2], (int) best[3], (int) best[4]);
    }

    @SuppressWarnings("unchecked")
    private static List<byte[]> castVb(Object o) {
        return (List<byte[]>) o;
    }

    private static void applyMesh(Solid s, byte[] groups, List<byte[]> vbs, byte[] ib, int verts, int tris) {
        s.groups = groups;
        s.vb = vbs;
        s.ib = ib;
        s.verts = verts;
        s.tris = tris;
        put32(s.head, 0x14, s.tris);
        // The float at 0x9C is the triangle count over the float at 0x98.
        double ratio = f32(s.head, 0x98);
        putF(s.head, 0x9C, (float) ((double) s.tris / ratio));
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
            for (int v = 0; v + 32 <= vb.length; v += 32) {
                for (int a = 0; a < 3; a++) {
                    double c = f32(vb, v + a * 4);
                    if (c < lo[a]) lo[a] = c;
                    if (c > hi[a]) hi[a] = c;
                }
            }
        }
        double span = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
        double cell = span > 0 ? span / cells : 1.0;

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

            Map<Long, Integer> rep = new HashMap<Long, Integer>();
            Buf vOut = new Buf();
            int gIndices = 0;
            long[] cellOf = new long[3];
            for (int t = 0; t + 3 <= nIdx; t += 3) {
                for (int k = 0; k < 3; k++) {
                    int vi = u16(s.ib, (startIndex + t + k) * 2);
                    long key = 0;
                    for (int a = 0; a < 3; a++) {
                        long c = (long) ((f32(vb, vi * 32 + a * 4) - lo[a]) / cell);
                        // Each cell coordinate takes 20 bits (bits 0 to 59). With at most 1024
                        // cells it never exceeds 1024, so it fits. Positions are never below lo,
                        // so it is never negative.
                        key |= c << (a * 20);
                    }
                    // The signs of the three floats at offset 20 split cells too.
                    for (int a = 0; a < 3; a++) {
                        if (f32(vb, vi * 32 + 20 + a * 4) < 0) {
                            // Bits 60 to 62 hold the signs, so two vertices in one spatial cell
                            // with opposite signs there stay distinct.
                            key |= 1L << (60 + a);
                        }
                    }
                    cellOf[k] = key;
                }
                // A triangle with two corners in one cell would be degenerate after merging, so it
                // is dropped.
                if (cellOf[0] == cellOf[1] || cellOf[1] == cellOf[2] || cellOf[0] == cellOf[2]) {
                    continue;
                }
                for (int k = 0; k < 3; k++) {
                    // Representatives are numbered per group, so indices point into that group's
                    // own vertex buffer. The first vertex that lands in a cell stands for the
                    // whole cell.
                    Integer r = rep.get(cellOf[k]);
                    if (r == null) {
                        r = rep.size();
                        rep.put(cellOf[k], r);
                        // The first vertex of each cell is copied whole.
                        vOut.add(vb, u16(s.ib, (startIndex + t + k) * 2) * 32, 32);
                    }
                    put16(idx, 0, r);
                    iOut.add(idx);
                }
                gIndices += 3;
            }
            // If every triangle collapsed, the group's first three original vertices are kept with
            // indices 0, 1, 2. rep is empty here, so the extra 3 added to allVerts is not counted
            // twice.
            if (gIndices == 0 && nIdx >= 3) {
                // Keep the group's first triangle so it is never empty.
                for (int k = 0; k < 3; k++) {
                    vOut.add(vb, u16(s.ib, (startIndex + k) * 2) * 32, 32);
                    put16(idx, 0, k);
                    iOut.add(idx);
                }
                allVerts += 3;
                gIndices = 3;
            }
            put16(groups, d + 32, gIndices);
            // All groups share one index buffer, so each group's start index becomes the running
            // total of the groups before it.
            put32(groups, d + 44, allIndices);
            vbs.add(vOut.bytes());
            allIndices += gIndices;
            allVerts += rep.size();
        }
        // An odd index count is padded with one zero index, so the shared 2-byte index buffer ends
        // on a 4-byte boundary. allIndices itself stays unpadded.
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
        // A target of 0 or below still keeps one triangle.
        int allow = Math.max(target, 1);
        if (s.tris <= allow) {
            return;
        }
        if (bufferFixable) {
            collapseToward(s, allow);
            // Retries only when still more than a quarter over. For example, allow 1000 gives a
            // threshold of 1250.
            if (s.tris > allow + allow / 4) {
                collapseToward(s, allow);
            }
            return;
        }
        // Clustering first to twice the target leaves the final cut to edge collapse. Clustering
        // again runs only if collapse falls short.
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
        // Every group shrinks by the same fraction, with at least one triangle each. For example,
        // target 3000 of 12000 gives 0.25, so a 400-triangle group aims for 100.
        double frac = (double) target / s.tris;
        byte[] groups = s.groups.clone();
        List<byte[]> vbs = new ArrayList<byte[]>();
        Buf iOut = new Buf();
        int allVerts = 0, allIndices = 0;

        for (int g = 0; g < s.ngroups; g++) {
            int d = g * 96;
            int nIdx = u16(s.groups, d + 32);
            int start = i32(s.groups, d + 44);
            // Triangle list, so collapse works on whole triangles only.
            int whole = nIdx - (nIdx % 3);
            // Trailing indices that do not form a whole triangle are discarded.
            int[] tris = new int[whole];
            for (int k = 0; k < whole; k++) {
                tris[k] = u16(s.ib, (start + k) * 2);
            }
            Decimator dec = new Decimator(s.vb.get(g), tris);
            dec.run(Math.max(1, (int) ((whole / 3) * frac)));

            Buf vOut = new Buf();
            int emitted = dec.emit(s.vb.get(g), vOut, iOut);

            put16(groups, d + 32, emitted);
            put32(groups, d + 44, allIndices);
            vbs.add(vOut.bytes());
            allVerts += vOut.n / 32;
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
        byte[] head = cat(chunk(0x134011, s.head), chunk(0x134012, s.tex), chunk(0x134013, s.sha));
        // Start of the mesh data: past the outer header, the header chunks and the inner header.
        int base = offset + 8 + head.length + 8;
        Buf mesh = new Buf();
        byte[] info = new byte[52];
        put32(info, 0, 15);
        put16(info, 4, s.flags);
        put16(info, 6, s.verts);
        put16(info, 8, s.ngroups);
        // The 32 matches the 32-byte vertex stride assumed by the clustering and collapse code.
        put16(info, 10, 32);
        // Chunk order is info, groups, indices, then one vertex buffer per group in group order.
        // Vertex buffers align to 128, the rest to 16.
        mesh.add(chunkAligned(0x134B00, info, base, 16));
        mesh.add(chunkAligned(0x134B02, s.groups, mesh.n + base, 16));
        mesh.add(chunkAligned(0x134B03, s.ib, mesh.n + base, 16));
        for (byte[] vb : s.vb) {
            mesh.add(chunkAligned(0x134B01, vb, mesh.n + base, 128));
        }
        return chunk(0x80134010, cat(head, chunk(0x80134100, mesh.bytes())));
    }
}
