/*
 * Unit tests for CarConverter, run against a small game that TestGame creates in a temporary
 * folder. The convert helper turns a mod folder into a Package, and it creates tmp/game on its
 * first call in a test and reuses it after that. keep writes the package's geometry and textures
 * to files the way ModInstaller keeps them, build writes the new index and archive, and reread
 * puts that output together into a folder a Disc can open again. Every converter message is
 * collected in log through log::add, and several tests assert exact log lines.
 */
package com.alridex.mostwanted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CarConverterTest {

    /**
     * Each test gets a fresh temporary folder, so the game and mod folders never carry over
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the converter's log callback; the tests look up whole lines in it.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    public void convertBuildsTheCarAndTakesItsNamesFromItsFiles() throws Exception {
        File mod = tmp.newFolder("mod");
        TestGame.car(mod, "BOX");
        // A cartypeinfo record that is zero apart from the text placed at the given offsets; the
        // test expects the manufacturer to be read from it.
        byte[] info = new byte[208];
        put(info, 0, "BOX");
        put(info, 0x10, "BOX");
        put(info, 0x20, "CARS\\BOX\\GEOMETRY.BIN");
        put(info, 0x40, "PORSCHE");
        Files.write(mod.toPath().resolve("BOX/cartypeinfo.bin"), info);
        // The language line supplies "Box GT" as the title for the key CARNAME_PORSCHE_BOX.
        Files.write(mod.toPath().resolve("BOX/English.end"), TestGame.latin(
                "update_string LANGUAGES\\English_Global.bin English CARNAME_PORSCHE_BOX \"Box GT\"\r\n"));
        CarConverter.Package car = convert(mod, 1536);
        assertEquals("PORSCHE", car.manufacturer);
        assertEquals("Box GT", car.title);
        String geometry = text(car.geometry);
        // Body parts B and C must be present and no ATTACHMENT part left, as the log line about
        // one attachment merged into bodies reports.
        assertTrue(geometry.contains("BOX_KIT00_BODY_B") && geometry.contains("BOX_KIT00_BODY_C"));
        assertTrue(!geometry.contains("ATTACHMENT") && log.contains("geometry: 1 attachments into bodies, 0 left out"));
        assertTrue(text(car.textures).contains("Global\\Pipeline\\CarTemplateTextures_BOX.tpk"));
    }

    @Test
    public void convertShrinksTexturesOverTheBudget() throws Exception {
        File mod = tmp.newFolder("mod");
        TestGame.car(mod, "BOX");
        // A 1 KB texture budget is below the 2 KB of textures, so they must shrink, as the log
        // line reports.
        convert(mod, 1);
        assertTrue(log.contains("textures: 1, 2 KB, to 0 KB"));
    }

    @Test
    public void convertShrinksDxt5AlphaAsDxt5() throws Exception {
        File mod = tmp.newFolder("mod");
        Files.createDirectory(mod.toPath().resolve("BOX"));
        // Writes the car files directly with DXT5 textures, instead of the car TestGame.car makes.
        for (Map.Entry<String, byte[]> file : TestGame.carFiles("BOX", "DXT5").entrySet())
            Files.write(mod.toPath().resolve(file.getKey()), file.getValue());
        byte[] textures = convert(mod, 1).textures;
        assertTrue(log.contains("textures: 1, 4 KB, to 1 KB"));
        // text maps each byte to one char, so indexOf gives the byte offset of the JDLZ block,
        // which is decoded from there to the end.
        byte[] pixels = CarConverter.jdlzDecode(Arrays.copyOfRange(textures, text(textures).indexOf("JDLZ"), textures.length));
        // Every texel's alpha was 218, so each shrunk block holds 218 as both ends and index 0 throughout.
        for (int block = 0; block < 64; block++)
            assertArrayEquals(new byte[]{(byte) 218, (byte) 218, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(pixels, block * 16, block * 16 + 8));
    }

    @Test
    public void convertRefusesALongName() {
        // The name fails the check with no disc at all, so null is passed for it.
        CarConverter.Failure failure = assertThrows(CarConverter.Failure.class, () -> CarConverter.convert(
                null, new HashMap<>(), "CARS/ABCDEFGHIJKLMNOP/GEOMETRY.BIN", 1536, log::add));
        assertEquals(CarConverter.Failure.Reason.NAME_TOO_LONG, failure.reason);
    }

    @Test
    public void convertNeedsTexturesBesideTheGeometry() {
        Map<String, byte[]> input = new HashMap<>();
        // Only the geometry file is given, with no textures, which makes the failure reason
        // NO_CAR.
        input.put("BOX/GEOMETRY.BIN", TestGame.carFiles("BOX", "DXT1").get("BOX/GEOMETRY.BIN"));
        CarConverter.Failure failure = assertThrows(CarConverter.Failure.class,
                () -> CarConverter.convert(null, input, "BOX/GEOMETRY.BIN", 1536, log::add));
        assertEquals(CarConverter.Failure.Reason.NO_CAR, failure.reason);
    }

    @Test
    public void convertRefusesATextureFormatTheXboxLacks() throws Exception {
        // A car whose textures are DXT2; the failure's message names the texture and its format.
        try (CarConverter.Disc disc = new CarConverter.Disc(TestGame.game(tmp.newFolder("game")))) {
            CarConverter.Failure failure = assertThrows(CarConverter.Failure.class, () -> CarConverter.convert(
                    disc, TestGame.carFiles("BOX", "DXT2"), "BOX/GEOMETRY.BIN", 1536, log::add));
            assertEquals(CarConverter.Failure.Reason.UNSUPPORTED, failure.reason);
            assertEquals("BOX_SKIN is DXT2", failure.getMessage());
        }
    }

    @Test
    public void fitGeometryRebuildsAFileOverTheLimit() throws Exception {
        File mod = tmp.newFolder("mod");
        TestGame.car(mod, "BOX");
        File geometry = new File(mod, "geometry.bin");
        // A large chunk appended after the converted geometry pushes the file over the limit, so
        // fitGeometry must rewrite it to under 64 KB and keep body C.
        Files.write(geometry.toPath(), TestGame.cat(convert(mod, 1536).geometry, TestGame.chunk(0, new byte[12_648_448])));
        // Opens the game folder that convert created earlier in this test.
        try (CarConverter.Disc disc = new CarConverter.Disc(new File(tmp.getRoot(), "game"))) {
            CarConverter.fitGeometry(disc, geometry, log::add);
        }
        byte[] fitted = Files.readAllBytes(geometry.toPath());
        assertTrue(fitted.length < 65536 && text(fitted).contains("BOX_KIT00_BODY_C"));
        // The last log line gives the geometry size before and after fitting.
        assertTrue(log.get(log.size() - 1).matches("geometry: \\d+ KB, to \\d+ KB"));
    }

    @Test
    public void buildAddsACarThatTheRebuiltIndexFinds() throws Exception {
        File mod = tmp.newFolder("mod");
        TestGame.car(mod, "BOX");
        CarConverter.Package car = convert(mod, 1536);
        // An 8 by 4 logo of zero pixels; the same 8 and 4 appear later in the cars.txt line.
        CarConverter.setLogo(car, new int[8 * 4], 8, 4);
        CarConverter.Kept kept = keep(car, mod);
        // Three script lines: a node copy and two field updates, all three applied on the first
        // build.
        kept.script = TestGame.latin("copy_node ecar gallardo gallardo box\n"
                + "update_field ecar box TireOffsets[0] X 1.25\nupdate_field ecar box Mass 1500\n");
        File game = new File(tmp.getRoot(), "game");
        CarConverter.Built built;
        try (CarConverter.Disc disc = new CarConverter.Disc(game)) {
            built = CarConverter.build(disc, List.of(kept), tmp.newFolder("out"), log::add);
        }
        assertEquals(List.of("BOX"), built.addons);
        assertTrue(log.contains("vault: 3 script lines applied") && log.contains("parts: 1 of 2 other kits' hidden"));
        assertTrue(built.files.containsKey(CarConverter.logoFile("BOX"))
                && CarConverter.logoFile("BOX").matches("name_[0-9a-f]{8}\\.dxt"));
        int key = CarConverter.attribKey("box");
        // The expected line holds the attrib key of "box" twice, the bhash of the name key and of
        // the logo key, the logo size 8 4, the value 14, and the title.
        assertEquals(String.format("%08x %08x %08x %08x 8 4 14 Box\n", key, key, CarConverter.bhash("CARNAME_PORSCHE_BOX"),
                CarConverter.bhash("SECONDARY_LOGO_BOX")), text(built.files.get("cars.txt")));
        // Reopens the built output the way the game would, so the checks below read through the
        // new index.
        File rebuilt = reread(game, built, new File(tmp.getRoot(), "out"));
        try (CarConverter.Disc disc = new CarConverter.Disc(rebuilt)) {
            // The kept geometry file must come back byte for byte from the rebuilt disc.
            assertArrayEquals(Files.readAllBytes(kept.geometry.toPath()), disc.load("CARS\\BOX\\GEOMETRY.BIN"));
            assertArrayEquals(TestGame.latin("vinyls"), disc.load("CARS\\BOX\\VINYLS.BIN"));
            // The decompressed GLOBALB.LZC must now list the new car's geometry path.
            assertTrue(text(CarConverter.jdlzDecode(disc.load("GLOBAL\\GLOBALB.LZC"))).contains("CARS\\BOX\\GEOMETRY.BIN"));
            // The rewritten vault reads back: the node the script copied exists now, so only two lines apply.
            CarConverter.build(disc, List.of(kept), tmp.newFolder("again"), log::add);
            assertTrue(log.contains("vault: 2 script lines applied"));
        }
    }

    @Test
    public void buildReplacesACarTheGameLists() throws Exception {
        File mod = tmp.newFolder("mod");
        TestGame.car(mod, "BOX");
        CarConverter.Kept kept = keep(convert(mod, 1536), mod);
        // Naming a car the game already lists makes build replace it instead of adding a new one.
        kept.car = "GALLARDO";
        File game = new File(tmp.getRoot(), "game");
        CarConverter.Built built;
        try (CarConverter.Disc disc = new CarConverter.Disc(game)) {
            built = CarConverter.build(disc, List.of(kept), tmp.newFolder("out"), log::add);
        }
        assertEquals(List.of("GALLARDO"), built.replaced);
        // A replacement writes exactly the index and the new archive, and the test expects them in
        // this order.
        assertEquals(List.of("NFS/ZDIR.BIN", "NFS/ZZDATA1.BIN"), new ArrayList<>(built.files.keySet()));
        try (CarConverter.Disc disc = new CarConverter.Disc(reread(game, built, new File(tmp.getRoot(), "out")))) {
            // The kept textures are read back under the replaced car's path.
            assertArrayEquals(Files.readAllBytes(kept.textures.toPath()), disc.load("CARS\\GALLARDO\\TEXTURES.BIN"));
        }
    }

    @Test
    public void jdlzDecodesWhatItEncodes() {
        // A fixed seed makes the data, and so the size check below, the same on every run.
        Random random = new Random(1);
        byte[] phrase = new byte[300];
        random.nextBytes(phrase);
        byte[] data = new byte[20000];
        random.nextBytes(data);
        // A run for near matches, a repeated phrase for far ones, random bytes as literals.
        Arrays.fill(data, 0, 6000, (byte) 7);
        for (int i = 6000; i < 14000; i++) data[i] = phrase[i % 300];
        byte[] packed = CarConverter.jdlzEncode(data);
        assertEquals("JDLZ", text(Arrays.copyOf(packed, 4)));
        // 14000 of the 20000 bytes are runs or repeats, so the packed form must stay under 8000
        // bytes.
        assertTrue(packed.length < 8000);
        assertArrayEquals(data, CarConverter.jdlzDecode(packed));
    }

    /** Converts the only car under mod on the test game, created in tmp/game. */
    private CarConverter.Package convert(File mod, int maxTexturesKb) throws Exception {
        Map<String, File> files = new HashMap<>();
        // Keys are paths relative to the mod folder with '/' separators on every platform, which
        // is the form carPaths and carFiles take.
        try (Stream<Path> paths = Files.walk(mod.toPath())) {
            paths.filter(Files::isRegularFile).forEach(path -> files.put(
                    mod.toPath().relativize(path).toString().replace(File.separatorChar, '/'), path.toFile()));
        }
        // Takes the first car path found; the tests only ever put one car under mod.
        String path = CarConverter.carPaths(files.keySet()).get(0);
        File game = new File(tmp.getRoot(), "game");
        // The game folder is created on the first call and reused by later calls in the same test.
        try (CarConverter.Disc disc = new CarConverter.Disc(game.isDirectory() ? game : TestGame.game(tmp.newFolder("game")))) {
            return CarConverter.convert(disc, CarConverter.carFiles(files, path), path, maxTexturesKb, log::add);
        }
    }

    /** The car kept as ModInstaller keeps it, its geometry and textures in files under dir. */
    private static CarConverter.Kept keep(CarConverter.Package car, File dir) throws Exception {
        CarConverter.Kept kept = new CarConverter.Kept();
        kept.car = car.car;
        kept.title = car.title;
        kept.manufacturer = "PORSCHE";
        // Files.write returns the path it wrote, so each kept file points at what was just written
        // under dir.
        kept.geometry = Files.write(dir.toPath().resolve("built.geometry"), car.geometry).toFile();
        kept.textures = Files.write(dir.toPath().resolve("built.textures"), car.textures).toFile();
        kept.logo = car.logo;
        kept.logoWidth = car.logoWidth;
        kept.logoHeight = car.logoHeight;
        kept.logoFormat = car.logoFormat;
        return kept;
    }

    /** A folder holding the built index, the new archive and the game's own archive, as the game would read them. */
    private File reread(File game, CarConverter.Built built, File out) throws Exception {
        // The NFS folder receives the built index, the new archive (written to out as
        // NFS_ZZDATA1.BIN), and ZZDATA0 copied from the test game.
        Path nfs = tmp.newFolder("rebuilt", "NFS").toPath();
        Files.write(nfs.resolve("ZDIR.BIN"), built.files.get("NFS/ZDIR.BIN"));
        Files.copy(out.toPath().resolve("NFS_ZZDATA1.BIN"), nfs.resolve("ZZDATA1.BIN"));
        Files.copy(game.toPath().resolve("NFS/ZZDATA0.BIN"), nfs.resolve("ZZDATA0.BIN"));
        return nfs.getParent().toFile();
    }

    private static void put(byte[] record, int at, String text) {
        // Bytes are copied into a zeroed record with no terminator added, so the text ends at the
        // next zero already in the record.
        byte[] bytes = TestGame.latin(text);
        System.arraycopy(bytes, 0, record, at, bytes.length);
    }

    private static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte to exactly one char, so contains and indexOf work on raw
        // binary data.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
