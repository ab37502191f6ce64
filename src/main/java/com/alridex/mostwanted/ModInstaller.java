/*
 * Installs car and texture-pack mods for the game into a "mods" folder on external storage. Each
 * converted car is kept in its own garage slot directory, and the shared output files are
 * regenerated from all slots. install reads an archive, hands texture packs to TexturePacks and
 * cars to CarConverter, stores each converted car with keep, then calls rebuild. uninstall and
 * refresh go straight to rebuild, which stages new output in a ".new" folder, stops the process
 * named after the app package, swaps the old files for the new ones and stamps garage/.built.
 * kept() is the shared reader of slots used by every one of these paths.
 */
package com.alridex.mostwanted;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ModInstaller {

  private static final String GARAGE = "garage", LIST = "cars.txt",
                              TYPES = "car_types.txt",
                              REMOVED = "cars_removed.txt",
                              ZDIR = "NFS/ZDIR.BIN", BUILT = ".built",
                              INFO = "info.txt", GEOMETRY = "geometry.bin",
                              TEXTURES = "textures.bin", SCRIPT = "script.nfsms",
                              LOGO = "logo.dxt";

  /**
   * Written to garage/.built after each rebuild. outdated reports true when the stored number is
   * lower, so raising this marks every existing garage as needing a rebuild.
   */
  static final int BUILD = 2;

  private ModInstaller() {}

  static File modsDir() {
    return new File(new File(Environment.getExternalStorageDirectory(), "MostWanted"), "mods");
  }

  /**
   * Checks candidates in this order: MostWanted and MostWanted/assets on external storage, each
   * card folder and its assets, then the app's external files assets. The first directory holding
   * default.xbe wins; otherwise the first ".iso" file by sorted name is returned. Returns null
   * when nothing matches.
   */
  static File findGame(Context ctx) {
    List<File> dirs = new ArrayList<>();
    File droidstation = new File(Environment.getExternalStorageDirectory(), "MostWanted");
    dirs.add(droidstation);
    dirs.add(new File(droidstation, "assets"));
    for (File card : MostWantedActivity.cardFolders(ctx)) {
      dirs.add(card);
      dirs.add(new File(card, "assets"));
    }
    File data = ctx.getExternalFilesDir(null);
    if (data != null) dirs.add(new File(data, "assets"));

    for (File dir : dirs) {
      if (new File(dir, "default.xbe").exists()) return dir;
      File[] files = dir.listFiles();
      if (files == null) continue;
      // listFiles gives no fixed order, so sorting makes the choice between several ISO files
      // repeatable.
      Arrays.sort(files);
      for (File file : files) {
        if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".iso"))
          return file;
      }
    }
    return null;
  }

  /**
   * Returns slots oldest first by info.txt time, with the folder name breaking ties. keep rewrites
   * info.txt last, so a reinstalled car moves to the end of this order.
   */
  static List<CarConverter.Kept> kept() {
    List<CarConverter.Kept> out = new ArrayList<>();
    File[] slots = new File(modsDir(), GARAGE).listFiles(File::isDirectory);
    if (slots == null) return out;
    Arrays.sort(slots, (a, b) -> {
      int when = Long.compare(new File(a, INFO).lastModified(),
                              new File(b, INFO).lastModified());
      return when != 0 ? when : a.getName().compareTo(b.getName());
    });
    for (File d : slots) {
      try {
        // Expects the six lines keep writes: car, title, manufacturer, logo width, height and
        // format. A short file or a non-numeric size throws a RuntimeException, and the slot is
        // skipped without notice.
        List<String> info = Files.readAllLines(new File(d, INFO).toPath(), StandardCharsets.UTF_8);
        CarConverter.Kept k = new CarConverter.Kept();
        k.car = info.get(0);
        k.title = info.get(1);
        k.manufacturer = info.get(2);
        k.logoWidth = Integer.parseInt(info.get(3));
        k.logoHeight = Integer.parseInt(info.get(4));
        k.logoFormat = Integer.parseInt(info.get(5));
        k.geometry = new File(d, GEOMETRY);
        k.textures = new File(d, TEXTURES);
        File script = new File(d, SCRIPT);
        File logo = new File(d, LOGO);
        if (script.exists()) k.script = Files.readAllBytes(script.toPath());
        if (logo.exists()) k.logo = Files.readAllBytes(logo.toPath());
        // Script and logo are optional, but a slot without both geometry and textures is left out.
        if (k.geometry.exists() && k.textures.exists()) out.add(k);
      } catch (IOException | RuntimeException ignored) {
      }
    }
    return out;
  }

  /**
   * done collects titles of installed texture packs and cars; failed collects names of cars that
   * could not be converted.
   */
  static final class Installed {
    final List<String> done = new ArrayList<>();
    final List<String> failed = new ArrayList<>();
  }

  static Installed install(Context ctx, File zip, String title, Consumer<String> status)
      throws Exception {
    File game = findGame(ctx);
    if (game == null) throw new IOException("no game");
    // The spool holds files unpacked from the archive and is cleared in the finally block even
    // when installing throws.
    File spool = new File(new File(ctx.getCacheDir(), "mods"), "spool");
    try {
      return install(ctx, game, zip, spool, title, status);
    } finally {
      ModArchive.clear(spool);
    }
  }

  private static Installed install(Context ctx, File game, File zip, File spool,
                                   String title, Consumer<String> status) throws Exception {
    Map<String, File> files = ModArchive.read(zip, spool, status);
    List<String> cars = CarConverter.carPaths(files.keySet());
    Installed result = new Installed();
    // Texture packs go first. An archive holding only packs returns here, or fails with NO_CAR if
    // no pack actually installed.
    if (!TexturePacks.packPaths(files.keySet()).isEmpty()) {
      result.done.addAll(TexturePacks.install(ctx, files, status));
      if (cars.isEmpty()) {
        if (result.done.isEmpty()) {
          throw new CarConverter.Failure(CarConverter.Failure.Reason.NO_CAR,
              "a texture pack whose images are not in it");
        }
        return result;
      }
    }
    if (cars.isEmpty()) {
      throw new CarConverter.Failure(CarConverter.Failure.Reason.NO_CAR,
          "no <name>/GEOMETRY.BIN with a TEXTURES.BIN beside it");
    }

    CarConverter.Failure problem = null;
    // Number of entries before any car is tried, used later to tell whether a car was added.
    int kept = result.done.size();
    try (CarConverter.Disc disc = new CarConverter.Disc(game)) {
      for (String pkg : cars) {
        String car = CarConverter.carName(pkg);
        // Reports a 1-based position, for example "car 2/3: name".
        status.accept("car " + (cars.indexOf(pkg) + 1) + "/" + cars.size() + ": " + car);
        try {
          CarConverter.Package out = CarConverter.convert(disc, CarConverter.carFiles(files, pkg),
                                                          pkg, CarConverter.MAX_TEXTURES_KB, status);
          // The caller's title replaces the converter's only for a single car whose title is just
          // its title-cased name.
          if (cars.size() == 1 && out.title.equals(CarConverter.titleCase(out.car))
              && title != null && !title.isEmpty())
            out.title = title;
          keep(out);
          result.done.add(out.title);
        } catch (CarConverter.Failure failure) {
          status.accept(car + ": " + failure.getMessage());
          if (problem == null) problem = failure;
          result.failed.add(car);
        } catch (OutOfMemoryError tooBig) {
          status.accept(car + ": out of memory");
          result.failed.add(car);
          if (problem == null)
            problem = new CarConverter.Failure(CarConverter.Failure.Reason.UNSUPPORTED,
                                               car + ": out of memory");
        }
      }
    }
    // No car succeeded. When nothing at all was installed, every car failed, so problem holds the
    // first failure to throw; otherwise the garage is unchanged and rebuild is skipped.
    if (result.done.size() == kept) {
      if (kept == 0) throw problem;
      return result;
    }
    rebuild(ctx, game, status);
    return result;
  }

  private static void keep(CarConverter.Package out) throws Exception {
    if (out.logo == null) drawLogo(out);

    File garage = new File(modsDir(), GARAGE);
    File slot = new File(garage, out.car);
    // The slot limit only applies when adding a new car, so replacing an existing car is never
    // refused.
    if (!slot.exists() && kept().size() >= CarConverter.MAX_ADDONS)
      throw new CarConverter.Failure(CarConverter.Failure.Reason.UNSUPPORTED,
                                     "more than 150 cars");
    if (!slot.isDirectory() && !slot.mkdirs()) throw new IOException("cannot write to " + slot);
    // info.txt goes first and comes back last, so kept() skips a slot left half written
    new File(slot, INFO).delete();
    // Old optional files are removed so a new package without a script or logo does not inherit
    // the previous one.
    new File(slot, SCRIPT).delete();
    new File(slot, LOGO).delete();
    write(new File(slot, GEOMETRY), out.geometry);
    write(new File(slot, TEXTURES), out.textures);
    if (out.script != null) write(new File(slot, SCRIPT), out.script);
    if (out.logo != null) write(new File(slot, LOGO), out.logo);
    write(new File(slot, INFO), (out.car + '\n' + out.title + '\n' + out.manufacturer + '\n'
        + out.logoWidth + '\n' + out.logoHeight + '\n' + out.logoFormat + '\n')
        .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Draws the title in white bold italic, centred on a transparent 512x128 bitmap. Text starts at
   * 64 pixels (half the height). If it measures wider than 496 (the width minus two 8-pixel
   * margins), it is scaled down: a title 620 wide at size 64 becomes 496*64/620 = 51.2.
   */
  private static void drawLogo(CarConverter.Package out) {
    final int w = 512, h = 128;
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(0.5f * h);
    float margin = 8f;
    float width = paint.measureText(out.title);
    if (width > w - 2 * margin) paint.setTextSize((w - 2 * margin) * (0.5f * h) / width);
    // ascent is negative, so subtracting half of ascent plus descent centres the glyph box
    // vertically on h/2.
    new Canvas(bitmap).drawText(out.title, w / 2f,
        h / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    // The pixels are copied out first, so the bitmap can be freed before setLogo runs.
    bitmap.recycle();
    CarConverter.setLogo(out, pixels, w, h);
  }

  /**
   * False when no slots exist; true when .built is missing, unreadable, not a number or below
   * BUILD.
   */
  static boolean outdated() {
    File garage = new File(modsDir(), GARAGE);
    if (kept().isEmpty()) return false;
    try {
      int built = Integer.parseInt(new String(
          Files.readAllBytes(new File(garage, BUILT).toPath()), StandardCharsets.US_ASCII).trim());
      return built < BUILD;
    } catch (IOException | NumberFormatException ignored) {
      return true;
    }
  }

  static void refresh(Context ctx, Consumer<String> status) throws Exception {
    File game = findGame(ctx);
    if (game == null) throw new IOException("no game");
    rebuild(ctx, game, status);
  }

  static void uninstall(Context ctx, String car, Consumer<String> status) throws Exception {
    uninstall(ctx, Collections.singletonList(car), status);
  }

  static void uninstall(Context ctx, List<String> cars, Consumer<String> status)
      throws Exception {
    for (String car : cars) {
      // Slots are deleted before the game is looked up, so they are gone even if this later throws
      // "no game".
      File slot = new File(new File(modsDir(), GARAGE), car);
      File[] stored = slot.listFiles();
      if (stored != null) for (File f : stored) f.delete();
      slot.delete();
    }
    File game = findGame(ctx);
    if (game == null) throw new IOException("no game");
    rebuild(ctx, game, status);
  }

  private static void rebuild(Context ctx, File game, Consumer<String> status) throws Exception {
    File mods = modsDir();
    File tmp = new File(mods, ".new");
    if (!tmp.isDirectory() && !tmp.mkdirs()) throw new IOException("cannot write to " + mods);
    // Every new file is written into tmp first, so a conversion failure throws before any existing
    // output is touched.
    try {
      List<CarConverter.Kept> kept = kept();
      CarConverter.Built built = null;
      if (!kept.isEmpty()) {
        try (CarConverter.Disc disc = new CarConverter.Disc(game)) {
          for (CarConverter.Kept k : kept)
            CarConverter.fitGeometry(disc, k.geometry, status);
          built = CarConverter.build(disc, kept, tmp, status);
        }
        // Slashes become underscores so nested output names sit flat in tmp; null entries are not
        // written.
        for (Map.Entry<String, byte[]> out : built.files.entrySet())
          if (out.getValue() != null)
            write(new File(tmp, out.getKey().replace('/', '_')), out.getValue());
      }
      // The process is stopped before its files are deleted and replaced.
      stopGame(ctx);
      // cars.txt is read before removeFiles deletes it, so noteRemoved can compare the old list
      // with the new one.
      Set<String> was = listedKeys();
      removeFiles(mods);
      if (built != null) {
        File nfs = new File(mods, "NFS");
        if (!nfs.isDirectory() && !nfs.mkdirs()) throw new IOException("cannot write to " + nfs);
        for (String name : built.files.keySet())
          if (!name.equals(ZDIR)) move(new File(tmp, name.replace('/', '_')), new File(mods, name));
      }
      noteRemoved(was, listedKeys());
      if (built != null)
        move(new File(tmp, ZDIR.replace('/', '_')), new File(mods, ZDIR));
      // Reached only when every move succeeded, so a failed rebuild leaves the previous stamp. An
      // empty garage is stamped too.
      write(new File(new File(mods, GARAGE), BUILT), (BUILD + "\n").getBytes(StandardCharsets.US_ASCII));
    } finally {
      // Whatever was not moved out of tmp, after success or failure, is deleted here.
      File[] leftover = tmp.listFiles();
      if (leftover != null) for (File f : leftover) f.delete();
      tmp.delete();
    }
  }

  /**
   * Deletes every output a previous build may have produced: the index, lists, name images and
   * each ZZDATA*.BIN under NFS.
   */
  private static void removeFiles(File mods) {
    new File(mods, ZDIR).delete();
    new File(mods, LIST).delete();
    new File(mods, TYPES).delete();
    new File(mods, "car_name.dxt").delete();
    File[] names = mods.listFiles((d, n) -> n.matches("name_[0-9a-f]{8}\\.dxt"));
    if (names != null) for (File f : names) f.delete();
    File[] zz = new File(mods, "NFS").listFiles(
        (d, n) -> n.toUpperCase(Locale.ROOT).matches("ZZDATA\\d+\\.BIN"));
    if (zz != null) for (File f : zz) f.delete();
  }

  /**
   * Collects the first whitespace-separated token of each non-blank cars.txt line, in file order;
   * for example, "abc 12 x" gives "abc". A missing file gives an empty set.
   */
  private static Set<String> listedKeys() throws IOException {
    Set<String> out = new LinkedHashSet<>();
    File f = new File(modsDir(), LIST);
    if (f.exists())
      for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
        String[] parts = line.trim().split("\\s+", 2);
        if (!parts[0].isEmpty()) out.add(parts[0]);
      }
    return out;
  }

  /** adds the names that were listed before and are not now to cars_removed.txt, dropping any listed again */
  private static void noteRemoved(Set<String> was, Set<String> now) throws IOException {
    File log = new File(modsDir(), REMOVED);
    Set<String> removed = new LinkedHashSet<>();
    if (log.exists())
      for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
        if (!line.trim().isEmpty()) removed.add(line.trim());
    removed.addAll(was);
    removed.removeAll(now);
    // An empty log is deleted rather than left as an empty file.
    if (removed.isEmpty()) log.delete();
    else write(log, (String.join("\n", removed) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The sync puts the bytes on storage before later renames and the .built stamp depend on them.
   */
  private static void write(File out, byte[] data) throws IOException {
    try (FileOutputStream stream = new FileOutputStream(out)) {
      stream.write(data);
      stream.getFD().sync();
    }
  }

  private static void move(File from, File to) throws IOException {
    // renameTo only reports failure by returning false, so it is turned into an exception here.
    if (!from.renameTo(to)) throw new IOException("cannot move " + from.getName() + " to " + to);
  }

  static boolean gameRunning(Context ctx) {
    return gamePid(ctx) != 0;
  }

  /**
   * Returns the pid of a running process whose name equals the package name, or 0 when none is
   * found or ActivityManager is unavailable.
   */
  private static int gamePid(Context ctx) {
    ActivityManager am = ctx.getSystemService(ActivityManager.class);
    List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
    if (procs != null) for (ActivityManager.RunningAppProcessInfo p : procs)
      if (p.processName.equals(ctx.getPackageName())) return p.pid;
    return 0;
  }

  static void stopGame(Context ctx) {
    int pid = gamePid(ctx);
    if (pid != 0) android.os.Process.killProcess(pid);
  }

}
