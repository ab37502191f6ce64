package com.alridex.mostwanted;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CarConverter {
    private static final class WheelPlaces {
        double frontX;
        double frontY;
        double radius;
        double rearX;
        double rearY;
        double width;
    }

    /** Make names by index. */
    private static final String[] MAKES;

    private static final class VltClass {
        /**
         * Byte size of a node's layout block, copied whole when a node is cloned.
         */
        int layout;
        final Map<Integer, int[]> fields = new HashMap<>();  // field key -> type, offset, size and flags at [0], [1], [2], [4]
    }

    /** A vault file: the bin blob and the vlt chunks (NtaD, NpxE, NrtP), with the nodes added to them. */
    private static final class Vault {
        final byte[] head;
        final Buf bin;
        final List<int[]> order = new ArrayList<>();  // magic, offset, size
        final byte[] vlt;
        final int datAt;
        final int datSize;
        /**
         * Vlt addresses at or past this point refer to newVlt.
         */
        final int dataEnd;
        final List<int[]> rows = new ArrayList<>();     // key, kind, 0, size, data offset
        /** Rows for cloned nodes, laid out as in rows. */
        final List<int[]> newRows = new ArrayList<>();
        final List<int[]> ptrs = new ArrayList<>();     // address, kind, block, target
        /** Pointers stored in the vlt, by address. */
        final Map<Integer, int[]> fixVlt = new HashMap<>();
        /**
         * Bin pointers by address, from blocks other than 0, plus those added by copy and setText.
         */
        final Map<Integer, int[]> binFix = new HashMap<>();
        /**
         * Every new vlt pointer in the order it was added.
         */
        final List<int[]> newFixVlt = new ArrayList<>();
        final List<int[]> newFixBin = new ArrayList<>();
        final Map<Integer, int[]> newFixVltAt = new HashMap<>();
        /**
         * Nodes added by cloneNode, in address order.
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
            // Padded with zeros when the file is shorter than 128 bytes.
            head = Arrays.copyOf(b, 128);
            int binSize = i32(b, 20);
            int vltSize = i32(b, 24);
            bin = new Buf(sub(b, i32(b, 28), binSize + i32(b, 28)));
            vlt = sub(b, i32(b, 32), vltSize + i32(b, 32));

            int ntad = -1;
            int size = 0;
            int npxi = -1;
            int nrtp = -1;
            int nsize = 0;
            int owner = -1;
            for (int at = 0; at + 8 <= vlt.length; ) {
                int magic = i32(vlt, at);
                int chunk = i32(vlt, at + 4);
                // A size below 8 would never advance; the walk stops there.
                if (chunk < 8) break;
                order.add(new int[]{magic, at, chunk});
                if (magic == fourcc("NtaD")) {
                    ntad = at;
                    size = chunk;
                } else if (magic == fourcc("NpxE")) {
                    npxi = at;
                } else if (magic == fourcc("NrtP")) {
                    nrtp = at;
                    nsize = chunk;
                }
                at += chunk;
            }
            if (ntad < 0 || npxi < 0 || nrtp < 0) throw new IllegalArgumentException("not a vault");
            datAt = ntad;
            datSize = size;
            dataEnd = datAt + datSize;
            int count = i32(vlt, npxi + 8);
            for (int i = 0; i < count; i++) {
                int rowAt = npxi + 12 + 20 * i;
                int[] row = new int[5];
                for (int c = 0; c < 5; c++) row[c] = i32(vlt, rowAt + 4 * c);
                rows.add(row);
            }
            // Entries are 12 bytes, after the 8-byte chunk header.
            for (int i = 0; i < (nsize - 8) / 12; i++) {
                int at = nrtp + 8 + 12 * i;
                ptrs.add(new int[]{i32(vlt, at), u16(vlt, at + 4), u16(vlt, at + 6), i32(vlt, at + 8)});
            }
            // Kind 2 starts a block (0 = vlt pointers, else bin pointers); kind 0 ends the list.
            Map<Integer, int[]> own = new HashMap<>();
            // Pointers before the first kind 2 entry go to binFix, because owner is still -1.
            for (int[] p : ptrs) {
                if (p[1] == 2) {
                    owner = p[2];
                } else if (p[1] == 0) {
                    break;
                } else {
                    (owner == 0 ? fixVlt : own).put(p[0], p);
                }
            }
            binFix.putAll(own);
            Matcher names = TYPE_NAME.matcher(latin(bin.a, 0, bin.n));
            while (names.find()) typeNames.put(attribKey(names.group()), names.group());
            // Class rows give field layouts; collection rows give node offsets.
            for (int[] r : rows) {
                if (r[1] == 1586957500) {
                    int cls = i32(vlt, r[4]);
                    int n = i32(vlt, r[4] + 8);
                    VltClass vclass = new VltClass();
                    vclass.layout = i32(vlt, r[4] + 16);
                    // The field table is found through the vlt pointer at offset 12 of the class
                    // data; a class row without one throws.
                    int fa = fixVlt.get(r[4] + 12)[3];
                    for (int j = 0; j < n; j++) {
                        int[] field = new int[5];
                        int at = fa + j * 16;
                        int id = i32(bin.a, at);
                        field[0] = i32(bin.a, at + 4);
                        field[1] = u16(bin.a, at + 8);
                        field[2] = u16(bin.a, at + 10);
                        field[3] = u16(bin.a, at + 12);
                        field[4] = bin.a[at + 14] & 0xff;
                        vclass.fields.put(id, field);
                        // The byte at 15 holds the alignment as a power of two, so 3 means 8.
                        aligns.put(pair(cls, id), 1 << (bin.a[at + 15] & 0xff));
                    }
                    classes.put(cls, vclass);
                } else if (r[1] == -1911476553) {
                    colls.put(pair(i32(vlt, r[4] + 4), i32(vlt, r[4])), r[4]);
                }
            }
        }

        boolean has(String cls, String node) {
            return colls.containsKey(pair(attribKey(cls), attribKey(node)));
        }

        /** The fixup for a vlt address, preferring the ones added here. */
        private int[] allFix(int ref) {
            int[] n = newFixVltAt.get(ref);
            return n != null ? n : fixVlt.get(ref);
        }

        /** Bytes at a vlt address, from the original data or the added nodes. */
        private byte[] read(int at, int size) {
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
            // Later pointers at the same address are still written out but are not used for
            // lookups.
            newFixVltAt.putIfAbsent(f[0], f);
        }

        /** Copies bin bytes to a new 16-aligned place at the end, with the pointers inside them. */
        private int copy(int binAt, int size) {
            // For example, bin.n 0x305 gives out 0x310; a pointer at binAt + 8 becomes one at
            // 0x318.
            int out = align(bin.n, 16);
            bin.zeros(out - bin.n);
            bin.add(Arrays.copyOfRange(bin.a, binAt, binAt + size));
            // Only 4-byte steps from binAt are checked for pointers. The copies go into binFix so
            // that a clone of a clone carries them too.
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
            byte[] hdr = read(node, 32);
            int fields = i32(hdr, 20);
            int flags = i32(hdr, 24) & 0xffff;
            VltClass vclass = classes.get(cls);
            int array = 32 + flags * 4;
            // For example, 2 entries before the field list and 3 fields give array 40 and size 76.
            int size = array + fields * 12;
            byte[] out = read(node, size);
            put32(out, 0, attribKey(newName));
            if (newKlass != null) put32(out, 8, attribKey(newKlass));
            // Keeps each node in newVlt at a multiple of 8 from dataEnd.
            newVlt.zeros(align(newVlt.n, 8) - newVlt.n);
            // The clone's vlt address: write() puts newVlt straight after the old NtaD data, so
            // byte i of newVlt is address dataEnd + i.
            int base = dataEnd + newVlt.n;

            // The layout block is shared by position, so each clone gets its own copy in the bin.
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
                // Inline values were copied with the node bytes; values without a pointer or a
                // known field are left pointing where they did.
                if (ref == null || (fieldFlags & 0x20) != 0 || slot == null) continue;
                Integer align = aligns.get(pair(cls, id));
                int value = copy(ref[3], valueSize(ref[3], slot, align == null ? 4 : align));
                int[] f = {base + at + 4, ref[1], ref[2], value};
                addFixVlt(f);
            }

            newVlt.add(out);
            // The row's key comes from the class key in hex and the new name; its kind, size and
            // address match collection rows.
            newRows.add(new int[]{attribKey(String.format("%08x/%s", cls, newName)), -1911476553,
                    0, size, base});
            // Lets has, fieldPlace and later clones find the new node.
            colls.put(pair(cls, attribKey(newName)), base);
        }

        /** Bytes a value takes; an array is a header plus count times element size. */
        private int valueSize(int at, int[] slot, int member) {
            if ((slot[4] & 1) != 0) {
                // The header is 8 bytes rounded up to the member alignment; count at +2 times
                // element size at +4 follows. For example, alignment 16, count 4 and size 12 give
                // 16 + 48 = 64.
                return align(8, member) + u16(bin.a, at + 2) * u16(bin.a, at + 4);
            }
            return slot[2];
        }

        /** Where a field of a node sits: in the bin, inline in the vlt, or nowhere. */
        Place fieldPlace(String klass, String name, String field, int index) {
            int cls = attribKey(klass);
            int id = attribKey(field);
            // Throws unless klass is a class read from the vault.
            int[] slot = classes.get(cls).fields.get(id);
            Place p = new Place();
            p.def = slot;
            if (slot == null) return p;
            int node = colls.get(pair(cls, attribKey(name)));

            byte[] head = read(node + 20, 8);
            int fields = i32(head, 0);
            int array = node + 32 + (i32(head, 4) & 0xffff) * 4;
            Integer a = aligns.get(pair(cls, id));
            int member = a == null ? 4 : a;
            // Flag 2 puts the value at offset slot[1] in the node's layout block instead of in the
            // field list.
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
                    int[] ref = allFix(at + 4);
                    if (ref == null) return p;
                    p.bin = (slot[4] & 1) != 0 ? arrayItem(ref[3], index, member) : ref[3];
                    return p;
                }
            }
            return p;
        }

        private int arrayItem(int bin2, int index, int member) {
            int capacity = u16(bin.a, bin2);
            int count = u16(bin.a, bin2 + 2);
            int item = u16(bin.a, bin2 + 4);
            if (index >= count) return -1;
            // A capacity at +0 below the index is raised to index + 1; indexes at or past the
            // count at +2 give -1.
            if (index >= capacity) put16(bin.a, bin2, index + 1);
            return bin2 + align(8, member) + index * item;
        }

        /** Sets a field, or a member of it; returns an error text, or null when it was written. */
        String setValue(String klass, String name, String field, int index, String member, String value) {
            Place p = fieldPlace(klass, name, field, index);
            if (p.def == null) return "no such field";
            if (p.bin < 0 && p.inline < 0) return "not in this node";
            int offset;
            byte[] packed;
            if (member != null) {
                Integer m = MEMBERS.get(member);
                if (m == null) return "unknown member " + member;
                offset = m;
                // Collection and Class take a key; every other member takes a float.
                if (!member.equals("Collection") && !member.equals("Class")) {
                    packed = packFloat(value);
                } else {
                    packed = ints(attribKey(value));
                }
            } else {
                String type = typeNames.get(p.def[0]);
                packed = packScalar(value, type == null ? "" : type, p.def[2]);
                offset = 0;
            }
            if (packed == null) return "value " + value;
            if (p.inline >= 0) {
                // This goes through write() so that cloned nodes in newVlt are changed too.
                write(p.inline + offset, packed);
            } else {
                System.arraycopy(packed, 0, bin.a, p.bin + offset, packed.length);
            }
            return null;
        }

        /** Points a text in a node's layout block at a new string. */
        void setLayoutText(String klass, String node, int offset, String value) {
            int node2 = colls.get(pair(attribKey(klass), attribKey(node)));
            // The node must have a layout block pointer.
            setText(allFix(node2 + 28)[3] + offset, value);
        }

        /** Writes the model's keys and name text into the pvehicle MODEL field. */
        void setModel(String node, String name) {
            int at = fieldPlace("pvehicle", node, "MODEL", 0).bin;
            long key = stringKey64(name);
            // The 64-bit key goes in low word then high word, the 32-bit key goes at +8, and the
            // text pointer at +12.
            put32(bin.a, at, (int) key);
            put32(bin.a, at + 4, (int) (key >>> 32));
            put32(bin.a, at + 8, attribKey(name));
            setText(at + 12, name);
        }

        /** Sets the frontend make byte, keeping the old one or falling back to Lamborghini; returns the make. */
        String setMake(String node, String make) {
            // The make index is the byte at 64 in the frontend node's layout block.
            int at = allFix(colls.get(pair(attribKey("frontend"), attribKey(node))) + 28)[3] + 64;
            int index = makeIndex(make);
            // When the name is unknown, the current byte is kept; if that is out of range too,
            // Lamborghini's index is used.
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
                // The old Y is read before it is overwritten; its sign tells the left side from
                // the right.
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
            // The text goes at the current end of the bin, unaligned and with a trailing zero.
            int[] f = {at, 3, 1, bin.n};
            bin.add(latin(value + "\0"));
            // Setting the same address twice leaves only the newest pointer.
            newFixBin.removeIf(g -> g[0] == at);
            newFixBin.add(f);
            binFix.put(at, f);
        }

        byte[] write() {
            Buf tail = new Buf();
            for (int[] b : order) {
                if (b[0] == fourcc("NtaD")) {
                    // The old payload without its 8-byte header, plus the added nodes; the chunk
                    // is padded to 16. For example, datSize 0x108 and newVlt.n 0x4C give binPart
                    // 0x14C, total 0x160 and 0xC bytes of padding.
                    int binPart = datSize - 8 + newVlt.n;
                    int total = align(8 + binPart, 16);
                    tail.add(ints(b[0], total)).add(vlt, datAt + 8, datSize - 8)
                            .add(newVlt.a, 0, newVlt.n).zeros(total - 8 - binPart);
                } else if (b[0] == fourcc("NpxE")) {
                    Buf npxe = new Buf();
                    npxe.add(ints(rows.size() + newRows.size()));
                    for (int[] r : rows) npxe.add(ints(r));
                    for (int[] r : newRows) npxe.add(ints(r));
                    // The name text after the old rows is kept as is and moved behind the added
                    // rows.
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
                            // New fixups of a block are written just before the next block starts
                            // or the list ends: block 0 gets newFixVlt, any other block newFixBin.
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
            // The bin starts at 128 and the vlt chunks at the next multiple of 128 after it. For
            // example, bin.n 0x1234 gives 0x1300. Only the sizes and offsets at 20..35 of the old
            // header change.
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

    private static final class Texture {
        int hash;
        String name;
        int w;
        int h;
        String fmt;
        byte[] px;
    }

    private static final class Solid {
        int hash;
        String name;
        int flags;
        int ngroups;
        int verts;
        int tris;
        byte[] head;
        byte[] sha;
        byte[] tex;
        byte[] groups;
        List<byte[]> vb = new ArrayList<>();
        byte[] ib;
    }

    static final class Package {
        String car;
        String manufacturer;
        String title;
        byte[] script;
        byte[] geometry;
        byte[] textures;
        int logoWidth;
        int logoHeight;
        int logoFormat;
        byte[] logo;
    }

    private static final class Place {
        /**
         * The class's field record; null when the class has no such field.
         */
        int[] def;
        int bin = -1;     // bin offset of the value, or -1
        int inline = -1;  // vlt offset of a value held inline in the node, or -1
    }

    /** Finds type names in a vault's bin. */
    private static final Pattern TYPE_NAME;

    /** Member offsets by name, for setValue. */
    private static final Map<String, Integer> MEMBERS;
}
