package com.alridex.mostwanted;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds cars to the game's files and rebuilds its disc index.
 */
final class CarConverter {

    /* ---------------------------------------------------------------------
     *  One car to add
     * --------------------------------------------------------------------- */

    /** The processed version of a car to add. */
    static final class Kept {
        String title;
        String car;
        String manufacturer;
        byte[] script;
        File textures;
        File geometry;
        byte[] logo;
        int logoFormat;
        int logoHeight;
        int logoWidth;
    }

    /** A car could not be added; the reason says why. */
    static final class Failure extends Exception {
        final Reason reason;

        Failure(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }

        enum Reason { NO_CAR, NAME_TOO_LONG, UNSUPPORTED }
    }

    /** The files written for the rebuilt disc, and the cars added or replaced. */
    static final class Built {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> addons = new ArrayList<>();
        final List<String> replaced = new ArrayList<>();
    }

    //
    //  The text script
    //  ---------------
    //

    private static final Pattern FIELD;
    private static final Pattern EXTRA_PART;
    private static final Pattern GEO_NAME;
    private static final Pattern LOOSE_GEO;

    private static byte[] packScalar(String text, String type, int width) {
        // Float types go to packFloat. Bool becomes one byte, 1 only for "true" or "1" in any
        // case. Int, Enum or any 0x-prefixed text becomes width bytes. Any other type, or text
        // that fails to parse, gives null.
        try {
            if (type.contains("Float"))
                return packFloat(text);
            if (type.contains("Bool")) {
                String word = text.toLowerCase(Locale.ROOT);
                byte value = (byte) (word.equals("true") || word.equals("1") ? 1 : 0);
                return new byte[]{value};
            }

            String word = text.toLowerCase(Locale.ROOT);
            if (type.contains("Int") || type.contains("Enum") || word.startsWith("0x")) {
                // The minus is removed before the 0x check, so "-0x10" gives -16.
                boolean negative = word.startsWith("-");
                if (negative) word = word.substring(1);
                BigInteger value = word.startsWith("0x")
                        ? new BigInteger(word.substring(2), 16) : new BigInteger(word);

                if (negative) value = value.negate();

                byte[] out = new byte[width];
                for (int i = 0; i < width; i++)
                    out[i] = value.shiftRight(i * 8).byteValue();

                return out;
            }
        } catch (NumberFormatException ignored) {
        }

        return null;
    }

    /* ---------------------------------------------------------------------
     *  Reading the text script against the vault
     * --------------------------------------------------------------------- */

    private static void applyScript(Vault vault, Vault frontend, byte[] script, Consumer<String> log) {
        // Skips are grouped by message in a TreeMap, so the log lists each kind once, sorted, with
        // its count.
        Map<String, Integer> skipped = new TreeMap<>();
        int applied = 0;

        // Trimming each line also removes the "\r" of "\r\n" line ends.
        for (String raw : latin(script, 0, script.length).split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            String[] words = line.split("\\s+");
            String verb = words[0];
            String category = words.length > 1 ? words[1] : "";

            // Emitter data and groups are left alone; "frontend" lines go to
            // the frontend vault, everything else to the main one.
            if (category.equals("emitterdata") || category.equals("emittergroup")) continue;
            Vault target = category.equals("frontend") ? frontend : vault;

            if (verb.equals("copy_node") && words.length >= 5) {
                // The source name is the third word and the new name the fifth. The fourth word is
                // passed to cloneNode as it is.
                if (!target.has(category, words[2])) {
                    skipped.merge("copy " + category + " " + words[2] + ": source missing", 1, Integer::sum);
                    continue;
                } else if (!target.has(category, words[4])) {
                    target.cloneNode(category, words[2], words[4], words[3]);
                } else {
                    continue; // already existed, not counted
                }

            } else if (verb.equals("update_field") && words.length >= 5) {
                String node = words[2];
                Matcher piece = FIELD.matcher(words[3]);
                if (!piece.matches()) continue;

                String name = piece.group(1);
                // Without FIELD's optional second group, index 0 is used.
                int index = piece.group(2) == null ? 0 : Integer.parseInt(piece.group(2));
                // A struct word exists only when the line has more than five words. The value is
                // always the last word.
                String struct = words.length > 5 ? words[4] : null;
                String value = words[words.length - 1];

                if (!target.has(category, node)) {
                    skipped.merge("update of " + category + " " + node, 1, Integer::sum);
                    continue;
                } else if (name.equals("MODEL")) {
                    target.setModel(node, value);
                    continue; // model changes are not counted
                } else {
                    String problem = target.setValue(category, node, name, index, struct, value);
                    if (problem != null) {
                        skipped.merge(category + "." + name + ": " + problem, 1, Integer::sum);
                        continue;
                    }
                }

            } else if ((verb.equals("add_field") || verb.equals("resize_field")) && words.length > 3) {
                // add_field and resize_field are never applied, only counted as skipped.
                skipped.merge(verb + " " + category + "." + words[3], 1, Integer::sum);
                continue;
            } else {
                continue;           // nothing was applied for this line
            }

            // Reached only after a new clone or a setValue that reported no problem.
            applied++;
        }

        log.accept("vault: " + applied + " script lines applied");
        for (var miss : skipped.entrySet())
            log.accept("  skipped " + miss.getKey() + " (" + miss.getValue() + ")");
    }

    /* ---------------------------------------------------------------------
     *  The car table
     * --------------------------------------------------------------------- */

    /** The names in the car table, in index order. */
    private static List<String> carNames(byte[] cars) throws Failure {
        for (int[] chunk : chunks(cars, 0, cars.length)) {
            if (chunk[0] == 0x34600) {
                List<String> names = new ArrayList<>();
                // Always reads 84 records of 208 bytes, whatever the chunk's length. Each name is
                // the first 16 bytes after an 8-byte lead-in.
                for (int item = 0; item < 84; item++)
                    names.add(text(cars, chunk[2] + 8 + item * 208,
                                         chunk[2] + 8 + item * 208 + 16));
                return names;
            }
        }
        throw new Failure(Failure.Reason.UNSUPPORTED, "no car table in the game's files");
    }

    /** @param before the offset at which {@code added} is inserted. */
    private static byte[] insert(byte[] bytes, int before, byte[] added) {
        // before must lie in 0..bytes.length. Inserting [x,y] at 1 into [A,B,C] gives [A,x,y,B,C].
        byte[] out = new byte[bytes.length + added.length];
        System.arraycopy(bytes, 0, out, 0, before);
        System.arraycopy(added, 0, out, before, added.length);
        System.arraycopy(bytes, before, out, before + added.length, bytes.length - before);
        return out;
    }

    /**
     *  Teach the cars list to accommodate the added cars.
     **/
    private static byte[] patchGlobal(byte[] global, List<Kept> kept, Consumer<String> log) throws Failure {
        int[] carTable = null;
        int[] assets = null;
        int[] collision = null;
        Map<Integer, int[]> nested = new HashMap<>();
        for (int[] chunk : chunks(global, 0, global.length)) {
            switch (chunk[0]) {
                case 0x34600 -> carTable = chunk;
                case 0x80034602 -> {
                    for (int[] sub : chunks(global, chunk[2], chunk[2] + chunk[1]))
                        nested.put(sub[0], sub);
                    assets = chunk;
                }
                case 0x8003B900 -> collision = chunk;
            }
        }

        int gallardo = carNames(global).indexOf("GALLARDO");
        if (carTable == null || assets == null || collision == null || gallardo < 0
                || !nested.containsKey(0x3460B) || !nested.containsKey(0x34604) || !nested.containsKey(0x34603))
            throw new Failure(Failure.Reason.UNSUPPORTED, "not the game's car tables");

        /* ---- collision for the added cars ----------------------
         * Each added car gets a copy of the Gallardo's collision record.
         */

        int length = collision[1];
        int offset = collision[2];
        int end = offset + length;

        int donor = 0;
        byte[] template = null;
        for (int[] chunk : chunks(global, offset, end)) {
            int at = payload(global, chunk[2], chunk[1]);
            // If several records carry the Gallardo key, the last one becomes the template. The
            // copy runs from the value start to the chunk end.
            if (i32(global, at) == attribKey("GALLARDO")) {
                template = Arrays.copyOfRange(global, at, chunk[2] + chunk[1]);
                donor = chunk[0];
            }
        }
        if (template == null)
            throw new Failure(Failure.Reason.UNSUPPORTED, "no Gallardo collision to copy");

        Buf growth = new Buf();
        for (Kept k : kept) {
            int[] head = new int[2];
            head[0] = donor;
            // padding that puts the copied record on a 16-byte boundary
            int valueAt = Math.floorMod(16 - (growth.n + end + 8) % 16, 16);
            byte[] record = cat(fill(valueAt, 0x11), template);
            // Overwrites the copied value's first four bytes, which hold the Gallardo key, with
            // the added car's key.
            put32(record, valueAt, attribKey(k.car));
            // Sizes the chunk so head plus body end on a 0x80 boundary. A 0x64-byte record gives 8
            // + 0x64 = 0x6C, rounded up to 0x80, so head[1] is 0x78 and 0x14 zero bytes follow.
            head[1] = align(8 + record.length, 0x80) - 8;
            growth.add(ints(head)).add(record).zeros(head[1] - record.length);
        }

        // Offsets read before any insert are reused unchanged afterwards. This relies on the car
        // table, the car ids, the part rows and the collision end lying in that order in the file,
        // so each insert lands after everything still to be written.
        byte[] colider = insert(global, end, growth.bytes());
        put32(colider, offset - 4, length + growth.n);

        /* ---- the parts' car table ---------------------------- */

        int[] carIds = nested.get(0x3460B);
        int[] references = nested.get(0x34604);
        int[] parts = nested.get(0x34603);

        int oldCars = carIds[1] / 4;
        int oldRefs = references[1] / 14;
        int ourId = -1;
        for (int i = 0; i < oldCars; i++)
            if (i32(colider, carIds[2] + i * 4) == bhash("BMWM3"))
                ourId = i;
        if (ourId < 0)
            throw new Failure(Failure.Reason.UNSUPPORTED, "no BMWM3 in the parts' car table");

        // A part row names its car in one byte at offset 7, so the total car count may not pass
        // 0xFF.
        if (kept.size() + oldCars > 0xFF)
            throw new Failure(Failure.Reason.UNSUPPORTED, "too many cars for the parts' table");

        // Each added car gets a copy of the BMWM3's 14-byte part rows.
        Buf donated = new Buf();
        for (int i = 0; i < oldRefs; i++)
            if ((colider[references[2] + i * 14 + 7] & 0xFF) == ourId)
                donated.add(colider, references[2] + i * 14, 14);

        byte[] mine = donated.bytes();
        // Only the copied rows are changed, so the BMWM3's own rows keep their values.
        hideExtraParts(colider, nested, mine, log);

        Buf rows = new Buf();
        Buf slots = new Buf();
        for (int i = 0; i < kept.size(); i++) {
            byte[] row = mine.clone();
            // Added car i gets index oldCars + i, the same order in which its hash is appended to
            // the car ids below.
            for (int at = 0; at < row.length; at += 14)
                row[at + 7] = (byte) (oldCars + i);

            rows.add(row);
            slots.add(ints(bhash(kept.get(i).car)));
        }

        // The padding goes after the part rows so that rows plus car ids together grow the assets
        // chunk by a multiple of 0x80.
        rows.zeros(align(rows.n + slots.n, 0x80) - (rows.n + slots.n));
        byte[] partTable = insert(colider, references[2] + oldRefs * 14, rows.bytes());
        put32(partTable, references[2] - 4, references[1] + rows.n);

        byte[] parted = insert(partTable, carIds[2] + carIds[1], slots.bytes());
        put32(parted, carIds[2] - 4, carIds[1] + slots.n);
        put32(parted, assets[2] - 4, assets[1] + rows.n + slots.n);
        // The values at offsets 40 and 56 of the parts chunk become the new car count and part row
        // count, added cars included.
        put32(parted, parts[2] + 40, oldCars + kept.size());
        put32(parted, parts[2] + 56, oldRefs + kept.size() * (mine.length / 14));

        /* ---- the car table -----------------------------------
         *  The Gallardo's record is the shape for each added car. A blank
         *  record with index 84 comes first, then one record per added car.
         */

        int recordsLen = carTable[1];
        int recordsAt = carTable[2] + 8;

        byte[] shape = Arrays.copyOfRange(parted, recordsAt + 208 * gallardo, recordsAt + 208 * (gallardo + 1));
        Buf records = new Buf();
        byte[] count = new byte[208];
        // The blank record carries only index 84, one past the 84 records carNames reads. Added
        // cars follow as 85, 86 and so on.
        put32(count, 0x90, 84);
        records.add(count);
        for (int i = 0; i < kept.size(); i++) {
            Kept k = kept.get(i);
            byte[] record = shape.clone();

            System.arraycopy(Arrays.copyOf(latin(k.car), 16), 0, record, 0x00, 16);
            System.arraycopy(Arrays.copyOf(latin(k.car), 16), 0, record, 0x10, 16);
            // Arrays.copyOf cuts or zero-pads each field. The path adds 18 characters to the car
            // name, so names up to 14 characters fit its 32 bytes.
            System.arraycopy(Arrays.copyOf(latin("CARS\\" + k.car + "\\GEOMETRY.BIN"), 32), 0, record, 0x20, 32);
            System.arraycopy(Arrays.copyOf(latin(k.manufacturer), 16), 0, record, 0x40, 16);

            put32(record, 0x50, bhash(k.car));
            put32(record, 0x90, 85 + i);
            records.add(record);
        }
        records.zeros(align(records.n, 0x80) - records.n);

        byte[] out = insert(parted, carTable[2] + recordsLen, records.bytes());
        put32(out, carTable[2] - 4, recordsLen + records.n);
        return out;
    }

    /** Marks copied rows whose part name matches {@link #EXTRA_PART} with -1 at byte 4 of the row. */
    private static void hideExtraParts(byte[] global, Map<Integer, int[]> nested, byte[] rows, Consumer<String> log) {
        int[] names = nested.get(0x34606);
        int[] assets = nested.get(0x3460A);

        int hidden = 0;
        for (int row = 0; row + 14 <= rows.length; row += 14) {
            // Bytes 12 and 13 of a row select a 24-byte entry in the 0x3460A chunk. Rows pointing
            // past its end are left alone.
            int entry = u16(rows, row + 12) * 24;
            if (entry >= assets[1]) continue;
            int part = assets[2] + entry;
            int type = global[part] & 0xFF;
            int key = u16(global, part + 2);

            if (type == 0 || key == 0xFFFF) continue;
            String logo = text(global, names[2] + key * 4, names[2] + names[1]);
            // lookingAt tests only a prefix of the name.
            if (EXTRA_PART.matcher(logo).lookingAt()) {
                rows[row + 4] = (byte) 0xFF;
                hidden++;
            }
        }
        log.accept("parts: " + hidden + " of " + rows.length / 14 + " other kits' hidden");
    }

    /* ---------------------------------------------------------------------
     *  Memory files and ZDIR
     * --------------------------------------------------------------------- */

    /**
     *  Rebuild a memory file with the payload blocks of the given asset keys swapped for new payloads
     */
    private static byte[] rebuildMemoryFile(byte[] ours, Map<Integer, byte[]> swaps) {
        // Block count at byte 12, then one 20-byte entry per block from byte 16. Each entry holds
        // the asset key at +0, the offset at +4 and two lengths at +8 and +12.
        int blocks = i32(ours, 12);
        Buf out = new Buf();
        out.add(ours, 0, 16 + blocks * 20);
        out.zeros(align(out.n, 16) - out.n);

        for (int at = 0; at < blocks; at++) {
            int entry = at * 20;
            int asset = i32(ours, entry + 16);
            int place = i32(ours, entry + 20);
            int length = i32(ours, entry + 28);

            byte[] value = swaps.get(asset);
            if (value != null) {
                put32(out.a, entry + 24, value.length);
                put32(out.a, entry + 28, value.length);
            }
            // Every block's offset is rewritten, swapped or not, because an earlier swap moves
            // everything after it.
            put32(out.a, entry + 20, out.n);

            if (value != null) out.add(value);
            else out.add(ours, place, length);

            out.zeros(align(out.n, 16) - out.n);
        }

        return out.bytes();
    }

    /**
     * Write the given files into a new data archive and add them, and the aliases, to the disc's index
     */
    private static void buildZdir(Disc disc, Map<String, Object> files, Map<String, String> aliases,
                                  File work, Built built) throws IOException {
        // The new archive takes the highest archive number in use, or the next one if that archive
        // already holds data.
        int part = 0;
        for (int[] rec : disc.recs.values()) part = Math.max(part, rec[1]);
        if (disc.archiveSize(part) != 0) part++;

        long table = 0;
        // table is the first sector after all existing data. For example, a record at sector 100
        // with 5000 bytes ends at 100 + 3 = 103.
        for (int[] rec : disc.recs.values())
            if (rec[4] != 0) table = Math.max(table, (rec[3] & 0xffffffffL) + (rec[4] + 2047) / 2048);

        // Records are kept sorted by key as unsigned ints. A new file replaces any record with the
        // same key.
        Map<Integer, int[]> records = new TreeMap<>(Integer::compareUnsigned);
        records.putAll(disc.recs);

        String path = "NFS/ZZDATA" + part + ".BIN";
        long offset = 0;
        byte[] move = new byte[0x10000];
        try (var out = new BufferedOutputStream(
                new FileOutputStream(new File(work, path.replace('/', '_'))), 0x10000)) {
            for (var entry : files.entrySet()) {
                String name = entry.getKey();
                int asset = bhash(name);
                long thisLength = 0;
                if (entry.getValue() instanceof byte[] inline) {
                    out.write(inline);
                    thisLength = inline.length;
                } else {
                    File source = (File) entry.getValue();

                    // Copy in 64 KiB chunks
                    try (FileInputStream stream = new FileInputStream(source)) {
                        while (true) {
                            int read = stream.read(move);
                            if (read <= 0) break;
                            out.write(move, 0, read);
                            thisLength += read;
                        }
                    }

                }

                int at = (int) (offset / 2048);
                // Fields: key, archive, sector within the new archive, sector counted from table,
                // byte length, -1.
                records.put(asset, new int[]{asset, part, at, (int) (at + table), (int) thisLength, 0xffffffff});

                long padded = (thisLength + 2047) / 2048 * 2048;
                // Each file is zero-padded to whole 2048-byte sectors.
                while (thisLength < padded) { out.write(0); thisLength++; }
                offset += padded;
            }
        }

        for (var alias : aliases.entrySet()) {
            // Alias targets are looked up in the disc's records from before this build. The copy
            // changes only the key.
            int[] copy = disc.recs.get(bhash(alias.getValue())).clone();
            records.put(copy[0] = bhash(alias.getKey()), copy);
        }

        Buf index = new Buf();
        for (int[] rec : records.values()) index.add(ints(rec));

        built.files.put("NFS/ZDIR.BIN", index.bytes());
        // The archive's entry holds null. Its bytes are in the file written under work, with '/'
        // replaced by '_'.
        built.files.put(path, null);
    }

    /** The first path, in sorted order, whose last part is the given name, ignoring case. */
    private static String findFile(Map<String, byte[]> disc, String leaf) {
        // Sorting the keys makes the result independent of the map's order.
        Pattern name = Pattern.compile("(.*/)?" + leaf, Pattern.CASE_INSENSITIVE);
        return disc.keySet().stream().sorted()
                .filter(candidate -> name.matcher(candidate).matches())
                .findFirst().orElse(null);
    }

    /* ---------------------------------------------------------------------
     *  Scanning the given paths
     * --------------------------------------------------------------------- */

    /** Keeps the first character and lower-cases the rest. */
    static String titleCase(String value) {
        // "PORSCHE" gives "Porsche". An empty string is returned as it is.
        return value.isEmpty() ? value
                : value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Paths matching {@link #GEO_NAME}; failing those, loose geometry files beside a textures.bin, sorted. */
    static List<String> carPaths(Collection<String> all) {
        List<String> main = new ArrayList<>();
        for (String path : all) if (GEO_NAME.matcher(path).matches()) main.add(path);
        // The loose fallback runs only when no path matches GEO_NAME.
        if (main.isEmpty()) {
            Set<String> textures = new HashSet<>();
            for (String path : all) textures.add(path.toLowerCase(Locale.ROOT));
            for (String path : all)
                if (LOOSE_GEO.matcher(path).matches()
                        && textures.contains(path.substring(0, path.length() - 12).toLowerCase(Locale.ROOT) + "textures.bin"))
                    main.add(path);
        }

        main.sort(null);
        return main;
    }

    /** Matches a path by the same rules as {@link #carPaths}. */
    private static Matcher geoMatch(String path) {
        Matcher main = GEO_NAME.matcher(path);
        if (main.matches()) return main;
        Matcher loose = LOOSE_GEO.matcher(path);
        return loose.matches() ? loose : null;
    }

    static String carName(String path) {
        Matcher names = geoMatch(path);
        return names != null ? names.group(2).toUpperCase(Locale.ROOT) : path;
    }
}
