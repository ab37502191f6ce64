/*
 * Tests ModsActivity through its views and dialogs. pick() opens the screen, clicks the from-file
 * entry, checks that an ACTION_OPEN_DOCUMENT request went out, answers it with a file URI and
 * waits in finish() for the activity's worker thread. Mods are built on the spot, as zip archives
 * holding a texture-pack JSON and a tiny DXT1 texture, or through TestGame for cars; tests then
 * read the last dialog's message, find rows by their exact text and click the button beside a
 * label. storage() moves shared storage into a fresh temporary folder and grants all-files access
 * before each test, and TexturePacks.max, a static that textureSizeIsAppliedAndRemembered changes,
 * is reset to 1024 before and after each test.
 */
package com.alridex.mostwanted;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The mod screen: install from a picked file, list, remove, and the texture size. */
@RunWith(RobolectricTestRunner.class)
public class ModsActivityTest {

  /**
   * One mapping from game id 0x0000ABCD to textures/car.dds; the tests expect it installed as
   * 0000abcd.dds in the pack's folder.
   */
  private static final String PACK = "{\"description\": {\"name\": \"Test Pack\"}, \"textureMappings\":"
      + " [{\"gameId\": \"0x0000ABCD\", \"texturePath\": \"textures/car.dds\"}]}";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Created only by the tests that need a game present, which put a default.xbe in it before
   * installing.
   */
  private File game;

  @Before
  public void storage() throws IOException {
    // A fresh folder per test, so mods and game files from one test never reach the next.
    ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sd").toPath());
    // Robolectric 4.18.1 has no setIsExternalStorageManager: this is what isExternalStorageManager
    // reads instead.
    ShadowEnvironment.addExternalDir("primary");
    // The granted permission together with the added external dir is what makes the activity see
    // all-files access.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    game = new File(Environment.getExternalStorageDirectory(), "MostWanted");
    // Reset here and again in size(), because the value is static and outlives each activity.
    TexturePacks.max = 1024;
  }

  @After
  public void size() {
    TexturePacks.max = 1024;
  }

  @Test
  public void texturePackInstallsListsAndRemoves() throws Exception {
    assertTrue(game.mkdirs() && new File(game, "default.xbe").createNewFile());
    // The zip holds the pack's JSON and its texture under a Pack/ folder, as a downloaded pack
    // would be laid out.
    ModsActivity mods = pick(zip("pack.zip", "Pack/texturepackinfo.json", PACK.getBytes(UTF_8),
        "Pack/textures/car.dds", dds()));
    assertEquals(mods.getString(R.string.mods_done, "Test Pack"), message());
    // The label's parent is the pack's row; child 1 of that row is the remove button clicked
    // below.
    View row = (View) find(mods, mods.getString(R.string.mods_texture_pack) + ": Test Pack").getParent();
    assertTrue(new File(TexturePacks.dir(), "Test Pack/0000abcd.dds").isFile());

    ((ViewGroup) row).getChildAt(1).performClick();
    // Only the first line of the confirmation is compared; it names the pack.
    assertEquals(mods.getString(R.string.mods_remove_pack_text, "Test Pack"), message().split("\n")[0]);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    finish(mods);
    // After the remove has run on the worker, no texture pack is kept.
    assertTrue(TexturePacks.kept().isEmpty());
    // With nothing installed, the screen shows the mods_none text.
    assertNotNull(find(mods, mods.getString(R.string.mods_none)));
  }

  @Test
  public void packNamedOnlyWithDotsKeepsTheOtherPacks() throws Exception {
    assertTrue(game.mkdirs() && new File(game, "default.xbe").createNewFile());
    pick(zip("pack.zip", "Pack/texturepackinfo.json", PACK.getBytes(UTF_8), "Pack/textures/car.dds", dds()));
    // A pack named ".." must not resolve to the packs folder or its parent.
    ModsActivity mods = pick(zip("dots.zip", "Pack/texturepackinfo.json",
        PACK.replace("Test Pack", "..").getBytes(UTF_8), "Pack/textures/car.dds", dds()));
    // Both checks below show that the ".." pack was installed beside Test Pack, which stayed in
    // place, rather than replacing it: its file is still there and two packs are kept.
    assertEquals(mods.getString(R.string.mods_done, ".."), message());
    assertTrue(new File(TexturePacks.dir(), "Test Pack/0000abcd.dds").isFile());
    assertEquals(2, TexturePacks.kept().size());
  }

  @Test
  public void carInstallsAndLists() throws Exception {
    // TestGame.game fills the folder with a game, and TestGame.car writes a car called BOX into
    // the zip.
    TestGame.game(game);
    File zip = tmp.newFile("Box Car.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      TestGame.car(out, "BOX");
    }
    ModsActivity mods = pick(zip);
    // The car's name alone gives no title, so the file's name without .zip is used.
    assertEquals(mods.getString(R.string.mods_done, "Box Car"), message());
    // The installed car is listed under that same title.
    assertNotNull(find(mods, "Box Car"));
    assertEquals("BOX", ModInstaller.kept().get(0).car);
    // Installing a car rebuilds game data under the mods folder; NFS/ZDIR.BIN is the file checked
    // for.
    assertTrue(new File(ModInstaller.modsDir(), "NFS/ZDIR.BIN").isFile());
  }

  @Test
  public void outdatedCarsRebuildAndRemovingACarRebuildsWithoutIt() throws Exception {
    // Reuses the car test, so one car is installed and built.
    carInstallsAndLists();
    File built = new File(ModInstaller.modsDir(), "garage/.built");
    // Writing "1" into garage/.built marks the build as outdated, so a new screen asks to rebuild.
    Files.write(built.toPath(), "1\n".getBytes(UTF_8));
    ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
    assertEquals(mods.getString(R.string.mods_update_text), message());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    finish(mods);
    // After the rebuild, .built holds ModInstaller.BUILD followed by a newline.
    assertEquals(ModInstaller.BUILD + "\n", new String(Files.readAllBytes(built.toPath()), UTF_8));

    ((ViewGroup) find(mods, "Box Car").getParent()).getChildAt(1).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    finish(mods);
    assertTrue(ModInstaller.kept().isEmpty());
    // The rebuild without the car leaves no ZDIR.BIN.
    assertFalse(new File(ModInstaller.modsDir(), "NFS/ZDIR.BIN").exists());

    find(mods, mods.getString(R.string.mods_play)).performClick();
    // The play entry starts MostWantedActivity.
    assertEquals(MostWantedActivity.class.getName(),
        shadowOf(mods).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void noArchiveIsSaidSo() throws Exception {
    assertTrue(game.mkdirs() && new File(game, "default.xbe").createNewFile());
    File text = tmp.newFile("readme.zip");
    // The file is named .zip but holds plain text, so reading it as an archive fails.
    Files.write(text.toPath(), "just text".getBytes(UTF_8));
    ModsActivity mods = pick(text);
    assertEquals(mods.getString(R.string.mods_bad_archive), message());
  }

  @Test
  public void textureSizeIsAppliedAndRemembered() {
    ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
    // The entry's text joins the setting's title and the current choice, recommended by default.
    find(mods, mods.getString(R.string.mods_res_title) + ": "
        + mods.getString(R.string.mods_res_recommended)).performClick();
    // Item 2 of the list sets a maximum of 2048.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    assertEquals(2048, TexturePacks.max);
    // Cleared by hand, so only a saved choice can bring back 2048 when the next screen opens.
    TexturePacks.max = 1024;
    Robolectric.buildActivity(ModsActivity.class).setup();
    assertEquals(2048, TexturePacks.max);
  }

  /** Opens the screen, picks the file as the system picker would, and waits for the install. */
  private static ModsActivity pick(File file) throws InterruptedException {
    ModsActivity mods = Robolectric.buildActivity(ModsActivity.class).setup().get();
    find(mods, mods.getString(R.string.mods_from_file)).performClick();
    // Fails on the getter if the click started no activity for a result.
    Intent asked = shadowOf(mods).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
    shadowOf(mods).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    finish(mods);
    return mods;
  }

  /** Lets a clicked dialog button start its work, then waits for that work and its answer. */
  private static void finish(ModsActivity mods) throws InterruptedException {
    // The first idle lets the clicked handler start the worker; the second, after the join, runs
    // the results the worker posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    mods.worker.join(60000);
    // Fails instead of hanging if the work takes more than 60 seconds.
    assertFalse(mods.worker.isAlive());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Fails when the latest dialog has been closed, and throws when none was shown at all.
    assertTrue(dialog.isShowing());
    return shadowOf(dialog).getMessage().toString();
  }

  private static TextView find(Activity activity, String text) {
    TextView found = find(activity.getWindow().getDecorView(), text);
    // The text is used as the failure message, so a missing view names what was looked for.
    assertNotNull(text, found);
    return found;
  }

  private static TextView find(View view, String text) {
    // contentEquals compares the whole text, so a label that only contains the text does not
    // match.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
      return (TextView) view;
    // Depth first: the first match in child order is returned.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  private File zip(String name, Object... entries) throws IOException {
    File zip = tmp.newFile(name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // entries holds path and bytes pairs; paths go into the archive as written, with '/'.
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) entries[i]));
        out.write((byte[]) entries[i + 1]);
      }
    }
    return zip;
  }

  /** A 4x4 DXT1 texture with its one level: what TexturePacks.shrink takes. */
  private static byte[] dds() {
    // A 128-byte header and 8 bytes of data, one block for a 4x4 texture.
    ByteBuffer b = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0, 0x20534444).putInt(4, 124).putInt(8, 0x1007).putInt(12, 4).putInt(16, 4)
        .putInt(76, 32).putInt(80, 4).putInt(84, 0x31545844).putInt(108, 0x1000);
    // Only the first two bytes of the block are set; the rest stays zero.
    b.putShort(128, (short) 0xF800);
    return b.array();
  }
}
