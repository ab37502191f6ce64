package com.alridex.mostwanted;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * RAR mods, read through the libarchive stand-in in stubs/ (junrar underneath): a texture pack is
 * read, recognised and installed, and a RAR without one is not taken for a pack.
 */
@RunWith(RobolectricTestRunner.class)
public class ModArchiveTest {

    private static final String JSON = "{\"description\": {\"name\": \"Test Pack\", \"author\": \"Me\"},"
            + " \"textureMappings\": [{\"gameId\": \"0x0000ABCD\", \"texturePath\": \"textures/car.dds\"}]}";

    /** 2024-01-02 03:04:06 in DOS form, the time mkrar.py writes. */
    private static final int DOS_TIME = 44 << 25 | 1 << 21 | 2 << 16 | 3 << 11 | 4 << 5 | 3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void storage() throws IOException {
        // Robolectric 4.18.1 has no setIsExternalStorageManager, and none of this code asks; the
        // shared storage is only moved into the test's own folder.
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sd").toPath());
    }

    @Test
    public void readsTexturePackFromRar() throws Exception {
        Map<String, File> files = ModArchive.read(packRar(), tmp.newFolder("out"));
        // Backslashed RAR paths come out with '/', and the readme is not wanted.
        assertEquals(Arrays.asList("Pack/texturepackinfo.json", "Pack/textures/car.dds"),
                new ArrayList<>(files.keySet()));
        // A 64x64 DXT1 with all its mips is within the size limit, so shrink() keeps it as it is.
        assertArrayEquals(dds(), Files.readAllBytes(files.get("Pack/textures/car.dds").toPath()));
    }

    @Test
    public void installsTexturePackFromRar() throws Exception {
        Map<String, File> files = ModArchive.read(packRar(), tmp.newFolder("out"));
        assertEquals(Collections.singletonList("Test Pack"),
                TexturePacks.install(RuntimeEnvironment.getApplication(), files, s -> {
                }));
        File pack = new File(new File(ModInstaller.modsDir(), "textures"), "Test Pack");
        assertArrayEquals(dds(), Files.readAllBytes(new File(pack, "0000abcd.dds").toPath()));
    }

    @Test
    public void rarWithPackInfoIsTexturePack() throws Exception {
        assertTrue(ModArchive.isTexturePack(packRar()));
    }

    @Test
    public void rarWithoutPackInfoIsNotTexturePack() throws Exception {
        assertFalse(ModArchive.isTexturePack(rar("plain.rar", "Car\\readme.txt", "hi".getBytes(UTF_8),
                "Car\\textures\\car.dds", dds())));
    }

    private File packRar() throws IOException {
        return rar("pack.rar", "Pack\\texturepackinfo.json", JSON.getBytes(UTF_8),
                "Pack\\textures\\car.dds", dds(), "Pack\\readme.txt", "hi".getBytes(UTF_8));
    }

    /** A 64x64 DXT1 texture with its 7 mip levels (2,744 bytes of blocks after the header). */
    private static byte[] dds() {
        ByteBuffer dds = ByteBuffer.allocate(128 + 2744).order(ByteOrder.LITTLE_ENDIAN);
        dds.putInt(0, 0x20534444).putInt(4, 124).putInt(8, 0x000A1007).putInt(12, 64).putInt(16, 64)
                .putInt(20, 2048).putInt(28, 7).putInt(76, 32).putInt(80, 4).putInt(84, 0x31545844)
                .putInt(108, 0x00401008);
        for (int i = 128; i < dds.capacity(); i++) {
            dds.put(i, (byte) (i * 31));
        }
        return dds.array();
    }

    /** A RAR 4 archive of stored files (path, bytes, path, bytes …), laid out as mkrar.py writes one. */
    private File rar(String name, Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'R', 'a', 'r', '!', 0x1a, 7, 0});
        block(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] path = ((String) entries[i]).getBytes(UTF_8);
            byte[] data = (byte[]) entries[i + 1];
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteBuffer head = ByteBuffer.allocate(25 + path.length).order(ByteOrder.LITTLE_ENDIAN);
            head.putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc.getValue())
                    .putInt(DOS_TIME).put((byte) 20).put((byte) 0x30).putShort((short) path.length)
                    .putInt(0100644 << 16 | 0x20).put(path);
            block(out, 0x74, 0x8000, head.array());
            out.write(data);
        }
        block(out, 0x7b, 0x4000, new byte[0]);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** One header block: CRC-16 (the low half of a CRC-32), type, flags, size, body. */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] body) {
        ByteBuffer rest = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        rest.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(rest.array());
        out.write((int) crc.getValue());
        out.write((int) crc.getValue() >> 8);
        out.write(rest.array(), 0, rest.capacity());
    }
}
