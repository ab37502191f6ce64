package com.alridex.mostwanted;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

final class CarConverter {

    static final class Failure extends Exception {
        enum Reason {NO_CAR, NAME_TOO_LONG, UNSUPPORTED}

        final Reason reason;

        Failure(Reason reason, String msg) {
            super(msg);
            this.reason = reason;
        }
    }

    static final class Kept {
        String car;
        String manufacturer;
        String title;
        byte[] script;
        File textures;
        File geometry;
        byte[] logo;
        int logoFormat, logoWidth, logoHeight;
    }

    /** A game disc, opened either as an Xbox disc image or as an extracted folder. Files are
     * found through their ZDIR.BIN records and read out of the ZZDATA archives. */
    static final class Disc implements AutoCloseable {
        // candidate offsets of the game partition inside an image
        private static final long[] PARTITIONS = {0L, 405798912L, 265879552L, 34078720L};
        /**
         * Keyed by the first field of each ZDIR.BIN record and ordered as unsigned ints; a
         * repeated key keeps the last record read.
         */
        final Map<Integer, int[]> recs = new java.util.TreeMap<>(
            (a, b) -> Integer.compareUnsigned(a, b));
        private final File folder;                 // the NFS folder; null when opened as an image
        private final RandomAccessFile iso;
        private long base;                          // partition offset when image-backed
        // NFS file name -> {start sector, size}
        private final Map<String, long[]> nfs = new java.util.HashMap<>();

        Disc(File disc) throws IOException {
            byte[] zdir;
            if (disc.isDirectory()) {
                iso = null;
                folder = child(disc, "NFS");
                File[] files = folder == null ? null : folder.listFiles();
                if (files == null) throw new IOException("no NFS folder in " + disc);
                // Names are upper-cased with Locale.ROOT so lookups such as "ZDIR.BIN" match
                // whatever case is on disk; the start sector is 0 because folder files are opened
                // directly.
                for (File f : files) this.nfs.put(f.getName().toUpperCase(Locale.ROOT),
                    new long[]{0, f.length()});
                zdir = readAll(child(folder, "ZDIR.BIN"));
            } else {
                folder = null;
                iso = new RandomAccessFile(disc, "r");
                byte[] head = new byte[28];
                boolean found = false;
                for (long off : PARTITIONS) {
                    // Skip candidates too short to hold the header at +65536 (32 sectors of 2048
                    // bytes), so readFully never runs off the end of the file.
                    if (off + 65536 + head.length > iso.length()) continue;
                    iso.seek(off + 65536);
                    iso.readFully(head);
                    // The first candidate with this signature wins, so the order of PARTITIONS
                    // matters.
                    if (latin(head, 0, 20).equals("MICROSOFT*XBOX*MEDIA")) {
                        base = off;
                        found = true;
                        break;
                    }
                }
                if (!found) throw new IOException(disc + " is not an Xbox disc image");
                // header+20 is the root directory's sector and +24 its byte size
                long rootStart = i32(head, 20) & 0xFFFFFFFFL;
                int rootSize = i32(head, 24);
                long[] nfsEntry = dir(rootStart, rootSize).get("NFS");
                if (nfsEntry == null) throw new IOException("no NFS folder in " + disc);
                nfs.putAll(dir(nfsEntry[0], (int) nfsEntry[1]));
                long[] zdirEntry = nfs.get("ZDIR.BIN");
                if (zdirEntry == null) throw new IOException("no ZDIR.BIN in " + disc);
                zdir = read(zdirEntry[0], (int) zdirEntry[1]);
            }
            // Each record is six 4-byte fields; load uses field 1 as the archive number, field 2
            // as the sector within it and field 4 as the byte size. Trailing bytes short of a
            // whole record are ignored.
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
            // Only valid when image-backed, since iso is null in folder mode; lba counts 2048-byte
            // sectors from base.
            iso.seek(base + lba * 2048);
            iso.readFully(out);
            return out;
        }

        /** Directory table -> name -> {start sector, size}. Each entry holds its left and right
         * child (in 4-byte units, 0 = none, 0xFFFF on the left = empty) at +0 and +2, the start
         * sector at +4, the size at +8, the name length at +13 and the name at +14. */
        private Map<String, long[]> dir(long lbaStart, int size) throws IOException {
            Map<String, long[]> out = new java.util.HashMap<>();
            walk(read(lbaStart, size), 0, out, 0);
            return out;
        }

        private static void walk(byte[] d, int node, Map<String, long[]> out, int depth) {
            int o = node * 4;
            // The depth cap ends a looping tree instead of recursing without end; a node past the
            // table's end ends only that branch.
            if (o + 14 > d.length || depth > 64) return;
            int lh = u16(d, o), rh = u16(d, o + 2);
            int nameSize = d[o + 13] & 0xFF;
            // 0xFFFF marks an empty table, so neither name nor sector is read.
            if (lh == 65535) return;
            String name = latin(d, o + 14, nameSize).toUpperCase(Locale.ROOT);
            long lba = i32(d, o + 4) & 0xFFFFFFFFL;
            out.put(name, new long[]{lba, i32(d, o + 8) & 0xFFFFFFFFL});
            if (lh != 0) walk(d, lh, out, depth + 1);
            if (rh != 0) walk(d, rh, out, depth + 1);
        }

        long archiveSize(int i) {
            long[] e = nfs.get("ZZDATA" + i + ".BIN");
            // -1 when that archive is absent.
            return e == null ? -1 : e[1];
        }

        /** The raw bytes of a file by its name, looked up through its ZDIR.BIN record. */
        byte[] load(String fileName) throws IOException {
            int[] rec = recs.get(bhash(fileName));
            if (rec == null) throw new IOException("no " + fileName + " in the game's files");
            // rec[2] counts sectors within the archive; for example, 3 gives byte 6144.
            long offset = (rec[2] & 0xFFFFFFFFL) * 2048;
            if (iso != null) {
                long[] packet = nfs.get("ZZDATA" + rec[1] + ".BIN");
                if (packet == null) throw new IOException("no archive " + rec[1]);
                // The archive's own start sector plus rec[2], since offset / 2048 gives rec[2]
                // back.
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

        /**
         * The caller's array becomes the backing store, but it starts full, so any non-empty add
         * copies it first and it is never written.
         */
        Buf(byte[] start) {
            this(start, start.length);
        }

        /** A buffer whose first n bytes are already written. */
        private Buf(byte[] a, int n) {
            this.a = a;
            this.n = n;
        }

        private void room(int more) {
            // Grows to at least double, so repeated small adds copy rarely; 256 becomes 512 on the
            // first overflow.
            if (n + more > a.length)
                a = java.util.Arrays.copyOf(a, Math.max(a.length * 2, n + more));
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
            java.util.Arrays.fill(a, n, n + length, (byte) 0);
            n += length;
            return this;
        }

        byte[] bytes() {
            // A trimmed copy, unaffected by later adds.
            return java.util.Arrays.copyOf(a, n);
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
            // Trailing bytes short of 32 are ignored; every index in tris must be below n.
            n = vertices.length / 32;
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
            // Normals are kept as stored, not normalised, so the shade penalty in cost depends on
            // their stored length.
            double[] nsum = normal;
            for (int vertex = 0; vertex < n; vertex++) {
                int off = vertex * 32;
                for (int a = 0; a < 3; a++) {
                    pos[vertex * 3 + a] = f32(vertices, off + a * 4);
                    nsum[vertex * 3 + a] = f32(vertices, off + 20 + a * 4);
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
                // key makes (x,y) and (y,x) the same edge, so the count is per undirected edge.
                edges.merge(key(v0, v1), 1, Integer::sum);
                edges.merge(key(v1, v2), 1, Integer::sum);
                edges.merge(key(v2, v0), 1, Integer::sum);
                // Interior edges are summed once per triangle, matching the divisor live * 3.
                lenSum += dist2(v0, v1) + dist2(v1, v2) + dist2(v2, v0);
                double[] nv0 = cross(v0, v1, v2);
                double nlen = Math.sqrt(nv0[0] * nv0[0] + nv0[1] * nv0[1] + nv0[2] * nv0[2]);
                // Degenerate faces still count in adjacency, edge counts, edge lengths and the
                // live divisor of meanArea.
                if (nlen <= 0) continue;         // degenerate faces carry no plane
                double area = nlen / 2;
                areaSum += area;
                double a = nv0[0] / nlen, b = nv0[1] / nlen, c = nv0[2] / nlen;
                // the face's plane: ax + by + cz + dd = 0
                double dd = -(pos[v0 * 3] * a + pos[v0 * 3 + 1] * b + pos[v0 * 3 + 2] * c);
                // The upper triangle of the plane's symmetric 4x4 outer product, in the order cost
                // reads it.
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
                    // The high half holds the smaller id.
                    border[(int) (edge.getKey() >>> 32)] = true;
                    border[(int) (edge.getKey() & 0xFFFFFFFFL)] = true;
                }
            // Math.max avoids 0/0 on an empty triangle list.
            double meanEdge2 = lenSum / (Math.max(live, 1) * 3.0);
            double meanArea = areaSum / Math.max(live, 1);
            // Area times squared length has the units of the quadric error (area-weighted squared
            // distance), so penalties compare with it; a mean area of 0.5 and a mean squared edge
            // of 2 give a scale of 1.
            scale = meanArea * meanEdge2;
            // An empty or all-degenerate mesh still gets penalties that count.
            if (scale <= 0) scale = 1;
        }

        private static long key(int x, int y) {
            // Ids must be non-negative: a negative y would sign-extend into the high half. key(3,
            // 1) = 1 << 32 | 3.
            return x < y ? (long) x << 32 | y : (long) y << 32 | x;
        }

        private double[] cross(int v0, int v1, int v2) {
            double[] pos = this.pos;
            double ux = pos[v1 * 3] - pos[v0 * 3];
            double uy = pos[v1 * 3 + 1] - pos[v0 * 3 + 1];
            double uz = pos[v1 * 3 + 2] - pos[v0 * 3 + 2];
            double vx = pos[v2 * 3] - pos[v0 * 3];
            double vy = pos[v2 * 3 + 1] - pos[v0 * 3 + 1];
            double vz = pos[v2 * 3 + 2] - pos[v0 * 3 + 2];
            return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
        }

        private double dist2(int v0, int v1) {
            double[] pos = this.pos;
            double dx = pos[v0 * 3] - pos[v1 * 3];
            double dy = pos[v0 * 3 + 1] - pos[v1 * 3 + 1];
            double dz = pos[v0 * 3 + 2] - pos[v1 * 3 + 2];
            return dx * dx + dy * dy + dz * dz;
        }

        /** Quadric error of moving a onto b, plus scaled penalties for UV distance and normal
         * difference, and a fixed one when a lies on a border. */
        private double cost(int a, int b) {
            double[] pos = this.pos;
            double px = pos[b * 3], py = pos[b * 3 + 1], pz = pos[b * 3 + 2];
            double[] q = this.q;
            // Evaluates v^T (Qa + Qb) v at b's position; off-diagonal terms are doubled because
            // only the upper triangle is stored.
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
            // Clamped so a jump across a UV seam adds at most 0.1 * scale.
            double uvPenalty = Math.min(du * du + dv * dv, 1);
            double nx = normal[a * 3], ny = normal[a * 3 + 1], nz = normal[a * 3 + 2];
            double dot = nx * normal[b * 3] + ny * normal[b * 3 + 1] + nz * normal[b * 3 + 2];
            // Opposite unit normals give 2, that is 0.2 * scale; the max with 0 guards a dot above
            // 1 from unnormalised normals.
            double shade = Math.max(1 - dot, 0);
            double penalty = uvPenalty * 0.1 + shade * 0.1;
            double total = error + scale * penalty;
            // The border surcharge also applies in the seam pass, so border collapses sort after
            // comparable interior ones.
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
            // In the first pass every border a is refused; in the second only an edge still listed
            // in borderEdges qualifies.
            if (border[a] && (!onBorderEdge || !borderEdges.contains(key(a, b)))) return false;
            TreeSet<Integer> both = neighbours(a);
            both.retainAll(neighbours(b));
            // More than two common neighbours would pinch the mesh, leaving an edge shared by more
            // than two faces.
            if (both.size() > 2) return false;
            for (int t : adj.get(a)) {
                if (deadTri[t]) continue;
                int[] r = {tri[t * 3], tri[t * 3 + 1], tri[t * 3 + 2]};
                if (r[0] == b || r[1] == b || r[2] == b) continue;   // shared face: it degenerates, not flips
                double[] before = cross(r[0], r[1], r[2]);
                for (int c = 0; c < 3; c++) if (r[c] == a) r[c] = b;
                double[] after = cross(r[0], r[1], r[2]);
                double afterLen2 = after[0] * after[0] + after[1] * after[1] + after[2] * after[2];
                // The limit applies to the squared cross length, so it means twice the area below
                // 1e-12.
                if (afterLen2 <= 1e-24) return false;
                // reject a flip, or a turn of more than about 78 degrees
                double dot = before[0] * after[0] + before[1] * after[1] + before[2] * after[2];
                double beforeLen2 = before[0] * before[0] + before[1] * before[1] + before[2] * before[2];
                // 0.04 is 0.2 squared; a cosine below 0.2 is a turn of about 78.5 degrees, and dot
                // <= 0 is a flip.
                if (dot <= 0 || dot * dot < afterLen2 * 0.04 * beforeLen2) return false;
            }
            return true;
        }

        private void push(PriorityQueue<double[]> queue, int a, int b) {
            // Stores the cost, both ids and both versions at push time; a double holds these ints
            // exactly.
            queue.add(new double[]{cost(a, b), a, b, version[a], version[b]});
        }

        void run(int keep) {
            // two passes: border vertices stay put in the first, and in the second may
            // collapse along a border edge
            for (int pass = 0; pass < 2 && live > keep; pass++) {
                boolean seams = pass == 1;
                // Breaking ties by ids makes the collapse order deterministic.
                PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> {
                    int order = Double.compare(x[0], y[0]);
                    if (order != 0) return order;
                    order = Double.compare(x[1], y[1]);
                    return order != 0 ? order : Double.compare(x[2], y[2]);   // equal costs ordered by vertex ids
                });
                // The queue is rebuilt each pass from live faces, so the seam pass sees costs
                // after the first pass.
                for (int vertex = 0; vertex < n; vertex++)
                    for (int other : neighbours(vertex)) push(queue, vertex, other);
                // live counts triangles, so keep is a triangle target; a pass also ends when no
                // candidate is left.
                while (live > keep && !queue.isEmpty()) {
                    double[] top = queue.poll();
                    int a = (int) top[1], b = (int) top[2];
                    // Stale when either end has died or either has absorbed a collapse since the
                    // push.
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

        /**
         * Border edges are transferred before the face loop because that loop kills the shared
         * faces, and neighbours skips dead faces.
         */
        private void collapse(int a, int b) {
            // moving a onto b: a's border edges become b's, and a's faces become b's
            for (int other : neighbours(a))
                if (other != b && borderEdges.contains(key(a, other))) borderEdges.add(key(b, other));
            // b inherits border status, so its later collapses are restricted too.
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
                // a's own list is left as is; a is dead and queue entries naming it are skipped.
                adj.get(b).add(t);
            }
            // b's quadric becomes the sum, so later costs at b still measure distance to a's
            // planes.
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
                        // Slots run from 0 in first-use order and must stay below 65536 to fit a
                        // 16-bit index.
                        slot = remap.size();
                        remap.put(old, slot);
                        vertexOut.add(vertices, old * 32, 32);
                    }
                    put16(index, 0, slot);
                    indexOut.add(index);
                }
            }
            return triangles * 3;
        }
    }

    static final class Built {
        /**
         * Insertion order is kept.
         */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> addons = new ArrayList<>();
        final List<String> replaced = new ArrayList<>();
    }
}
