package com.alridex.mostwanted;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A minimal Most Wanted game folder and a small mod car, written for tests. */
final class TestGame {

    private static final int CLASS_ROW = 1586957500, COLL_ROW = -1911476553;

    private TestGame() {}

    /** Writes default.xbe, NFS/ZDIR.BIN and NFS/ZZDATA0.BIN with the game files the car converter reads; returns dir. */
    static File game(File dir) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("CARS\\GALLARDO\\GEOMETRY.BIN", chunk(0x134002, new byte[168]));
        files.put("CARS\\GALLARDO\\TEXTURES.BIN", texturePack(new int[]{1, 2}, template(0x0C), template(0x0E)));
        files.put("CARS\\GALLARDO\\VINYLS.BIN", latin("vinyls"));
        files.put("CARS\\GALLARDO\\PREVINYL.BIN", latin("previnyl"));
        files.put("GLOBAL\\GLOBALB.LZC", CarConverter.jdlzEncode(global()));
        files.put("GLOBAL\\ATTRIBUTES.BIN", attributes());
        files.put("GLOBAL\\FE_ATTRIB.BIN", frontend());
        files.put("GLOBAL\\GLOBALMEMORYFILE.BIN", new byte[16]);
        ByteArrayOutputStream zdir = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            int sector = data.size() / 2048;
            zdir.writeBytes(ints(CarConverter.bhash(file.getKey()), 0, sector, sector, file.getValue().length, -1));
            data.writeBytes(file.getValue());
            data.writeBytes(new byte[(2048 - data.size() % 2048) % 2048]);
        }
        File nfs = new File(dir, "NFS");
        if (!nfs.isDirectory() && !nfs.mkdirs()) throw new IOException("cannot write to " + nfs);
        Files.write(new File(dir, "default.xbe").toPath(), new byte[0]);
        Files.write(new File(nfs, "ZDIR.BIN").toPath(), zdir.toByteArray());
        Files.write(new File(nfs, "ZZDATA0.BIN").toPath(), data.toByteArray());
        return dir;
    }

    /** Writes the test car's <name>/GEOMETRY.BIN and <name>/TEXTURES.BIN under dir. */
    static void car(File dir, String name) throws IOException {
        for (Map.Entry<String, byte[]> file : carFiles(name, "DXT1").entrySet()) {
            File out = new File(dir, file.getKey());
            if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) throw new IOException("cannot write " + out);
            Files.write(out.toPath(), file.getValue());
        }
    }

    /** Writes the test car as the zip entries <name>/GEOMETRY.BIN and <name>/TEXTURES.BIN. */
    static void car(ZipOutputStream zip, String name) throws IOException {
        for (Map.Entry<String, byte[]> file : carFiles(name, "DXT1").entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue());
            zip.closeEntry();
        }
    }

    /** The test car's files by path: a box in three solids (body A and B, attachment A) and one 64x64 texture in the given format. */
    static Map<String, byte[]> carFiles(String name, String format) {
        String texture = name + "_SKIN";
        int hash = CarConverter.bhash(texture);
        ByteArrayOutputStream table = new ByteArrayOutputStream(), blocks = new ByteArrayOutputStream();
        String[] solids = {"_KIT00_BODY_A", "_KIT00_BODY_B", "_KIT00_ATTACHMENT0_A"};
        for (int i = 0; i < solids.length; i++) {
            byte[] solid = solid(name + solids[i], i + 1, hash);
            byte[] packed = CarConverter.jdlzEncode(solid);
            table.writeBytes(ints(0, 8 + solids.length * 24 + 8 + blocks.size(), packed.length, solid.length, 0, 0));
            blocks.writeBytes(packed);
        }
        // 64x64 texels are 16x16 blocks: two 565 colours and their indices, after DXT5's 8 bytes of alpha (255 and 0
        // as ends, every texel at index 2, which is 218).
        int size = format.equals("DXT5") ? 4096 : 2048;
        ByteBuffer record = le(size + 24 + 40);
        for (int at = 0; at < size; at += size / 256) {
            if (size == 4096) record.putLong(at, 0x49249249249200FFL);
            record.putInt(at + size / 256 - 8, 0x07E0F800);
        }
        record.position(size);
        record.put(latin(texture)).putInt(size + 24, hash).putShort(size + 56, (short) 64).putShort(size + 58, (short) 64);
        record.position(size + 60);
        record.put(latin(format));
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(name + "/GEOMETRY.BIN", cat(chunk(0x134004, table.toByteArray()), chunk(0, blocks.toByteArray())));
        files.put(name + "/TEXTURES.BIN", texturePack(new int[]{hash}, record.array()));
        return files;
    }

    /** One mod solid: a box of the given half size in one group, with one texture and a reflective shader. */
    private static byte[] solid(String name, float size, int texture) {
        ByteBuffer info = le(0xA0 + (name.length() + 4) / 4 * 4).putInt(16, CarConverter.bhash(name));
        for (int axis = 0; axis < 3; axis++) info.putFloat(0x20 + axis * 4, -size).putFloat(0x30 + axis * 4, size);
        info.position(0xA0);
        info.put(latin(name));
        // 36-byte vertices: position, normal, colour, UV.
        ByteBuffer vertices = le(8 * 36);
        for (int v = 0; v < 8; v++) {
            float x = (v & 1) == 0 ? -size : size, y = (v & 2) == 0 ? -size : size, z = (v & 4) == 0 ? -size : size;
            vertices.putFloat(x).putFloat(y).putFloat(z).putFloat(x).putFloat(y).putFloat(z).putInt(-1)
                    .putFloat(x > 0 ? 1 : 0).putFloat(y > 0 ? 1 : 0);
        }
        ByteBuffer indices = le(72);
        for (int index : new int[]{1, 2, 0, 1, 3, 2, 4, 6, 5, 5, 6, 7, 0, 4, 1, 1, 4, 5, 2, 3, 6, 3, 7, 6,
                0, 2, 4, 2, 6, 4, 1, 5, 3, 3, 5, 7}) indices.putShort((short) index);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(chunk(0x134011, info.array()));
        out.writeBytes(chunk(0x134012, ints(texture, 0)));
        out.writeBytes(chunk(0x134013, ints(55574, 0)));
        aligned(out, 0x134B02, le(104).putInt(64, 12).array());
        aligned(out, 0x134B03, indices.array());
        aligned(out, 0x134B01, vertices.array());
        return out.toByteArray();
    }

    /** Appends a chunk whose payload starts on a 16-byte boundary after 0x11 padding, as in the game's files. */
    private static void aligned(ByteArrayOutputStream out, int id, byte[] payload) {
        byte[] pad = new byte[(16 - (out.size() + 8) % 16) % 16];
        Arrays.fill(pad, (byte) 0x11);
        out.writeBytes(chunk(id, cat(pad, payload)));
    }

    /** A texture pack: its head chunks, the table, then the JDLZ-packed records the table points at. */
    private static byte[] texturePack(int[] hashes, byte[]... records) {
        byte[] head = cat(chunk(0x33310001, new byte[100]), chunk(0x33320001, new byte[16]));
        ByteArrayOutputStream table = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        for (int i = 0; i < records.length; i++) {
            byte[] packed = CarConverter.jdlzEncode(records[i]);
            table.writeBytes(ints(hashes[i], head.length + 8 + records.length * 24 + 8 + data.size(), packed.length,
                    records[i].length, 0x100, 0));
            data.writeBytes(packed);
        }
        return cat(head, chunk(0x33310003, table.toByteArray()), chunk(0, data.toByteArray()));
    }

    /** A 172-byte texture record of the game's, marked with an Xbox format code. */
    private static byte[] template(int format) {
        return le(172).putInt(100, 0x0302).putInt(104, 0x0303).putInt(108, format).array();
    }

    /** GLOBALB: 84 cars with GALLARDO, the parts' tables with BMWM3's rows of kits 0 and 1, and GALLARDO's collision. */
    private static byte[] global() {
        ByteBuffer cars = le(8 + 84 * 208);
        for (int i = 0; i < 84; i++) {
            cars.position(8 + i * 208);
            cars.put(latin(i == 1 ? "GALLARDO" : "CAR" + i));
        }
        byte[] assets = cat(chunk(0x34603, new byte[64]),
                chunk(0x34606, latin("KIT00_BODY\0\0KIT01_BODY\0\0")),
                chunk(0x3460A, le(48).put(0, (byte) 1).put(24, (byte) 1).putShort(26, (short) 3).array()),
                chunk(0x3460B, ints(CarConverter.bhash("CAR0"), CarConverter.bhash("BMWM3"))),
                chunk(0x34604, le(28).put(7, (byte) 1).put(21, (byte) 1).putShort(26, (short) 1).array()));
        byte[] collision = chunk(0x3B901, cat(ints(0x11111111, key("GALLARDO")), new byte[24]));
        return cat(chunk(0x34600, cars.array()), chunk(0x80034602, assets), chunk(0x8003B900, collision));
    }

    /** ATTRIBUTES.BIN: classes ecar (TireOffsets, Mass), pvehicle (MODEL, frontend) and frontend; gallardo's ecar and pvehicle. */
    private static byte[] attributes() {
        ByteBuffer bin = le(224).put(latin("EA::Reflection::Float"));
        field(bin, 32, "TireOffsets", "UMath::Vector4", 0, 16, 3, 4);
        field(bin, 48, "Mass", "EA::Reflection::Float", 80, 4, 2, 2);
        field(bin, 64, "MODEL", "EA::Reflection::Text", 0, 16, 2, 2);
        field(bin, 80, "frontend", "Attrib::RefSpec", 16, 12, 2, 2);
        // gallardo's ecar layout at 96 starts with an array of four 16-byte vectors; its pvehicle layout is at 192.
        bin.putShort(96, (short) 4).putShort(98, (short) 4).putShort(100, (short) 16);
        // Vlt addresses count from the NtaD chunk's start: its payload begins at 8.
        ByteBuffer data = le(128).putInt(0, key("ecar")).putInt(8, 2).putInt(16, 96)
                .putInt(20, key("pvehicle")).putInt(28, 2).putInt(36, 32).putInt(40, key("frontend")).putInt(56, 80)
                .putInt(64, key("gallardo")).putInt(68, key("ecar")).putInt(96, key("gallardo")).putInt(100, key("pvehicle"));
        return vault(bin.array(), data.array(), new int[][]{{key("ecar"), CLASS_ROW, 0, 20, 8},
                {key("pvehicle"), CLASS_ROW, 0, 20, 28}, {key("frontend"), CLASS_ROW, 0, 20, 48},
                {1, COLL_ROW, 0, 32, 72}, {2, COLL_ROW, 0, 32, 104}}, 20, 32, 40, 64, 60, 96, 100, 96, 132, 192);
    }

    /** FE_ATTRIB.BIN: gallardo's frontend node, its layout's make byte set to Lamborghini. */
    private static byte[] frontend() {
        byte[] data = le(32).putInt(0, key("gallardo")).putInt(4, key("frontend")).array();
        return vault(le(80).put(64, (byte) 15).array(), data, new int[][]{{1, COLL_ROW, 0, 32, 8}}, 36, 0);
    }

    /** A 16-byte field record: key, type key, layout offset, size, flags (1 array, 2 in the layout) and log2 alignment. */
    private static void field(ByteBuffer bin, int at, String name, String type, int offset, int size, int flags, int align) {
        bin.putInt(at, key(name)).putInt(at + 4, key(type)).putShort(at + 8, (short) offset).putShort(at + 10, (short) size)
                .put(at + 14, (byte) flags).put(at + 15, (byte) align);
    }

    /** A vault file: header, bin, then NtaD (data), NpxE (rows) and NrtP (vlt address, bin target pairs) chunks. */
    private static byte[] vault(byte[] bin, byte[] data, int[][] rows, int... pointers) {
        ByteArrayOutputStream npxe = new ByteArrayOutputStream(), nrtp = new ByteArrayOutputStream();
        npxe.writeBytes(ints(rows.length));
        for (int[] row : rows) npxe.writeBytes(ints(row));
        nrtp.writeBytes(ints(0, 2, 0));
        for (int i = 0; i < pointers.length; i += 2) nrtp.writeBytes(ints(pointers[i], 1, pointers[i + 1]));
        nrtp.writeBytes(ints(0, 0x10002, 0));
        nrtp.writeBytes(ints(0, 0, 0));
        byte[] vlt = cat(vltChunk("NtaD", data), vltChunk("NpxE", npxe.toByteArray()), vltChunk("NrtP", nrtp.toByteArray()));
        ByteBuffer head = le(128).putInt(20, bin.length).putInt(24, vlt.length).putInt(28, 128).putInt(32, 128 + bin.length);
        return cat(head.array(), bin, vlt);
    }

    private static byte[] vltChunk(String magic, byte[] payload) {
        return cat(latin(magic), ints(8 + payload.length), payload);
    }

    static byte[] chunk(int id, byte[] payload) {
        return cat(ints(id, payload.length), payload);
    }

    static byte[] ints(int... values) {
        ByteBuffer out = le(values.length * 4);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] latin(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int key(String name) {
        return CarConverter.attribKey(name);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
