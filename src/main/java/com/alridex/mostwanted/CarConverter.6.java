package com.alridex.mostwanted;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CarConverter {
    private static final Pattern BINARY_ROOT;

    private static final class Texture {
        String name;
        String fmt;
        int w, h, hash;
        byte[] px;
    }

    private static final class Solid {
        String name;
        int flags, tris, verts, ngroups, hash;
        byte[] head;
        List<byte[]> vb = new ArrayList<>();
        byte[] groups, ib, tex, sha;
    }

    /** A converted car, its geometry and textures held in memory. */
    static final class Package {
        String car, manufacturer, title;
        byte[] geometry, script;
        byte[] logo;
        int logoWidth, logoHeight, logoFormat;
        byte[] textures;
    }

    /** A converted car whose geometry and textures sit in files. */
    static final class Kept {
        String car, manufacturer, title;
        File geometry, textures;
        byte[] script;
        byte[] logo;
        int logoWidth, logoHeight, logoFormat;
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

    static final class Built {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> addons = new ArrayList<>();
        final List<String> replaced = new ArrayList<>();
    }

    /** Reads the files under the car's root, leaving out those that belong to other cars beneath it. */
    static Map<String, byte[]> carFiles(Map<String, File> input, String geometryPath) throws IOException {
        Matcher folder = BINARY_ROOT.matcher(geometryPath);
        Matcher levelRelative = geoMatch(geometryPath);
        String carRoot = folder.matches() ? folder.group(1)
                : levelRelative != null && levelRelative.group(1) != null ? levelRelative.group(1) : "";
        List<String> otherCarRoots = new ArrayList<>();
        for (String path : carPaths(input.keySet()))
            if (!path.equals(geometryPath)) otherCarRoots.add(path.substring(0, path.length() - 12));
        Map<String, byte[]> kept = new HashMap<>();
        for (Map.Entry<String, File> entry : input.entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(carRoot)) continue;
            if (otherCarRoots.stream().anyMatch(path::startsWith)) continue;
            kept.put(path, Files.readAllBytes(entry.getValue().toPath()));
        }
        return kept;
    }

    private static String findScript(Map<String, byte[]> input, String car) {
        Pattern script = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        List<String> found = new ArrayList<>();
        for (String path : input.keySet()) {
            Matcher name = script.matcher(path);
            if (name.matches() &&
                    !name.group(1).toLowerCase(Locale.ROOT).contains("uninstall")) found.add(path);
        }
        found.sort(null);
        String wanted = car.toLowerCase(Locale.ROOT);
        for (String path : found)
            if (path.substring(path.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT).contains(wanted)) return path;
        for (String path : found)
            if (path.substring(path.lastIndexOf('/') + 1)
                    .toLowerCase(Locale.ROOT).contains("install")) return path;
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * Build the one car from its model, textures and script, or throw a
     * {@link Failure} naming why it cannot be.
     */
    static Package convert(Disc disc, Map<String, byte[]> input, String geometryPath,
            int quality, Consumer<String> log) throws Failure, IOException {
        String car = carName(geometryPath);
        if (car.length() > 15 || ("CARS\\" + car + "\\GEOMETRY.BIN").length() > 31)
            throw new Failure(Failure.Reason.NAME_TOO_LONG, car);
        if (car.equals("")) throw new Failure(Failure.Reason.UNSUPPORTED, "a car named " + car);

        Package result = new Package();
        result.car = car;
        byte[] geometry = input.get(geometryPath);
        String texturesPath = geometryPath.substring(0, geometryPath.length() - 12) + "TEXTURES.BIN";
        byte[] textures = null;
        for (String key : input.keySet())
            if (key.equalsIgnoreCase(texturesPath)) textures = input.get(key);
        if (textures == null)
            throw new Failure(Failure.Reason.NO_CAR, "no TEXTURES.BIN beside " + geometryPath);

        List<Solid> solids = new ArrayList<>();
        for (byte[] raw : readModSolids(geometry)) {
            Solid solid = convertSolid(raw, car);
            if (solid != null) solids.add(solid);
        }
        if (solids.isEmpty())
            throw new Failure(Failure.Reason.UNSUPPORTED, "no solid the converter knows in GEOMETRY.BIN");
        log.accept("geometry: " + solids.size() + " solids");

        reduceLods(solids, log);
        mergeAttachments(solids, log);
        result.geometry = buildGeometry(solids, disc.load("CARS\\GALLARDO\\GEOMETRY.BIN"));

        List<Texture> parsed = readModTextures(textures);
        shrinkTextures(parsed, quality * 1024, log);
        result.textures = buildTextures(parsed, disc.load("CARS\\GALLARDO\\TEXTURES.BIN"), car);

        result.manufacturer = "LAMBORGHINI";
        // A cartypeinfo file, when there is one, may name the manufacturer.
        String info = findFile(input, "cartypeinfo[^/]*\\.bin");
        if (info != null) {
            byte[] bytes = input.get(info);
            Matcher name = Pattern.compile(Pattern.quote(car) + "").matcher(latin(bytes, 0, bytes.length));
            if (name.find()) result.manufacturer = name.group(1);
        }

        String scriptPath = findScript(input, car);
        if (scriptPath != null) result.script = input.get(scriptPath);

        // Model name and manufacturer come from the .end string files, English first.
        result.title = titleCase(car);
        List<String> stringFiles = new ArrayList<>();
        for (String key : input.keySet())
            if (key.toLowerCase(Locale.ROOT).endsWith(".end")) {
                stringFiles.add(key);
            }
        stringFiles.sort(Comparator.comparing(
                (String path) -> !path.toLowerCase(Locale.ROOT).endsWith("english.end"))
                .thenComparing(path -> path));
        // A string naming the manufacturer found so far wins; otherwise the first
        // one found is a fallback, used only when there was no cartypeinfo file.
        Pattern carname = Pattern.compile("CARNAME_([A-Z0-9]+)_" + Pattern.quote(car) + "");
        String[] fromStrings = null, fallback = null;
        for (String string : stringFiles) {
            byte[] bytes = input.get(string);
            Matcher name = carname.matcher(latin(bytes, 0, bytes.length));
            while (fromStrings == null && name.find()) {
                if (name.group(1).equals(result.manufacturer)) {
                    fromStrings = new String[] {name.group(1), name.group(2)};
                } else if (fallback == null)
                    fallback = new String[] {name.group(1), name.group(2)};
            }
            if (fromStrings != null) break;
        }
        if (fromStrings == null && info == null) fromStrings = fallback;
        if (fromStrings != null) {
            result.manufacturer = fromStrings[0];
            result.title = fromStrings[1];
        }

        // The car's own logo: a 128-byte header followed by block-compressed pixels,
        // carried only in a format the Xbox side knows.
        String patternLogo = findFile(input, Pattern.quote("SECONDARY_LOGO_" + car + ""));
        if (patternLogo != null) {
            byte[] raw = input.get(patternLogo);
            if (raw.length >= 128) {
                String format = latin(raw, 84, 4);
                int height = i32(raw, 12), width = i32(raw, 16);
                if (xboxFormat(format) >= 0) {
                    result.logo = sub(raw, 128, 128 + (width + 3) / 4 * ((height + 3) / 4) * blockSize(format));
                    result.logoWidth = width;
                    result.logoHeight = height;
                    result.logoFormat = xboxFormat(format);
                }
            }
        }
        return result;
    }

    /** True when the disc's global car list already names the car. */
    static boolean isStockCar(Disc disc, String car) throws Failure, IOException {
        return carNames(jdlzDecode(disc.load("GLOBAL\\GLOBALB.LZC"))).contains(car);
    }

    /**
     * Replace a logo: the top four bits of each ARGB pixel are packed into 4x4
     * blocks of 16 bytes, four rows of 4-bit alpha followed by two colour words
     * set to 0xffff.
     */
    static void setLogo(Package target, int[] pixels32, int width, int height) {
        byte[] blocks = new byte[width / 4 * (height / 4) * 16];
        int offset = 0;
        for (int rowStart = 0; rowStart + 4 <= height; rowStart += 4)
            for (int columnStart = 0; columnStart + 4 <= width; columnStart += 4) {
                for (int row = 0; row < 4; row++) {
                    int packed = 0;
                    for (int column = 0; column < 4; column++)
                        packed |= ((pixels32[(rowStart + row) * width + columnStart + column] >>> 28)) << (4 * column);
                    put16(blocks, offset + row * 2, packed);
                }
                put16(blocks, offset + 8, 0xffff);
                put16(blocks, offset + 10, 0xffff);
                offset += 16;
            }
        target.logo = blocks;
        target.logoWidth = width;
        target.logoHeight = height;
        target.logoFormat = xboxFormat("");
    }

    static String logoFile(String car) {
        return String.format("", bhash("SECONDARY_LOGO_" + car));
    }

    /**
     * Build the output from the kept cars: a car the game already lists replaces
     * its files, any other is added to the global files and the attribute vaults.
     */
    static Built build(Disc disc, List<Kept> cars, File output,
            Consumer<String> log) throws Failure, IOException {
        Built built = new Built();
        byte[] global = jdlzDecode(disc.load("GLOBAL\\GLOBALB.LZC"));
        List<String> retail = carNames(global);
        List<Kept> addOns = new ArrayList<>();
        Map<String, Object> global2 = new LinkedHashMap<>();
        Map<String, String> copies = new LinkedHashMap<>();
        for (Kept car : cars) {
            if (retail.contains(car.car)) {
                built.replaced.add(car.car);
            } else {
                addOns.add(car);
                built.addons.add(car.car);
            }
            global2.put("CARS\\" + car.car + "\\GEOMETRY.BIN", car.geometry);
            global2.put("CARS\\" + car.car + "\\TEXTURES.BIN", car.textures);
        }
        if (addOns.size() > 150)
            throw new Failure(Failure.Reason.UNSUPPORTED, "more than 150 add-on cars");
        if (!addOns.isEmpty()) {
            byte[] patched = patchGlobal(global, addOns, log);
            byte[] lzc = jdlzEncode(patched);
            if (!Arrays.equals(jdlzDecode(lzc), patched))
                throw new IllegalStateException("JDLZ encoder failed its round trip");
            Vault vault = new Vault(disc.load("GLOBAL\\ATTRIBUTES.BIN"));
            Vault front = new Vault(disc.load("GLOBAL\\FE_ATTRIB.BIN"));
            front.classes = vault.classes;
            front.typeNames = vault.typeNames;
            StringBuilder strings = new StringBuilder();
            for (Kept car : addOns) {
                String key = car.car.toLowerCase(Locale.ROOT);
                if (car.script != null) applyScript(vault, front, car.script, log);
                // A car without its own ecar record gets a copy of gallardo's,
                // with the wheels placed where its geometry has them.
                if (!vault.has("ecar", key)) {
                    vault.cloneNode("ecar", "gallardo", key, null);
                    WheelPlaces wheels = measureWheels(
                            readBuiltSolids(Files.readAllBytes(car.geometry.toPath())));
                    if (wheels != null) {
                        vault.setWheels(key, wheels);
                        log.accept(String.format(Locale.ROOT,
                                "%s: wheels at x %.3f, %.3f, y %.3f, %.3f, radius %.3f",
                                car.car, wheels.frontX, wheels.rearX,
                                wheels.frontY, wheels.rearY, wheels.radius));
                    }
                }
                if (!vault.has("pvehicle", key)) vault.cloneNode("pvehicle", "gallardo", key, null);
                if (!front.has("frontend", key)) front.cloneNode("frontend", "gallardo", key, null);
                vault.setValue("pvehicle", key, "frontend", 0, "Collection", key);
                vault.setModel(key, car.car);
                front.setLayoutText("frontend", key, 24, car.car);
                String name = front.setMake(key, car.manufacturer);
                copies.put("CARS\\" + car.car + "\\VINYLS.BIN", "CARS\\GALLARDO\\VINYLS.BIN");
                copies.put("CARS\\" + car.car + "\\PREVINYL.BIN", "CARS\\GALLARDO\\PREVINYL.BIN");
                String logoTuple = "0 0 0 0";
                if (car.logo != null) {
                    built.files.put(logoFile(car.car), car.logo);
                    logoTuple = String.format("",
                            bhash("SECONDARY_LOGO_" + car.car), car.logoWidth, car.logoHeight, car.logoFormat);
                }
                strings.append(String.format("",
                        attribKey(key), attribKey(key), bhash("CARNAME_" + name + "_" + car.car),
                        logoTuple, car.title));
            }
            byte[] attributes = vault.write();
            Map<Integer, byte[]> replacements = new HashMap<>();
            replacements.put(bhash("GLOBAL\\ATTRIBUTES.BIN"), attributes);
            replacements.put(bhash("GLOBAL\\GLOBALB.LZC"), lzc);
            byte[] memory = rebuildMemoryFile(disc.load("GLOBAL\\GLOBALMEMORYFILE.BIN"), replacements);
            Map<String, Object> global3 = new LinkedHashMap<>();
            global3.put("GLOBAL\\GLOBALB.LZC", lzc);
            global3.put("GLOBAL\\GLOBALB.BUN", patched);
            global3.put("GLOBAL\\ATTRIBUTES.BIN", attributes);
            global3.put("GLOBAL\\GLOBALMEMORYFILE.BIN", memory);
            global3.put("GLOBAL\\FE_ATTRIB.BIN", front.write());
            global3.putAll(global2);
            built.files.put("cars.txt", latin(strings.toString()));
            built.files.put("car_types.txt", latin((addOns.size() + 85) + "\n"));
            global2 = global3;
        }
        buildZdir(disc, global2, copies, output, built);
        return built;
    }

    /** Rounds value up to a multiple of alignment, which is a power of two. */
    private static int align(int value, int alignment) {
        return value + alignment - 1 & ~(alignment - 1);
    }

    /** The smallest exponent whose power of two is at least value. */
    private static int ilog2(int value) {
        int exponent;
        for (exponent = 0; 1 << exponent < value; exponent++) {}
        return exponent;
    }

    private static long pair(int high, int low) {
        return low & 0xffffffffL | (long) high << 32;
    }

    private static int to565(double red, double green, double blue) {
        return (int) red >> 3 << 11 | (int) green >> 2 << 5 | (int) blue >> 3;
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class WheelPlaces {
        double frontX, rearX, frontY, rearY, radius, width;
    }

    private static final class VltClass {
        int layout;
        final Map<Integer, int[]> fields = new HashMap<>();
    }

}
