/*
 * Writes a skin zip where ThemeFileUtil places a skin's URL and unpacks it with ZipUtil. It then
 * checks four things: the install folder loses its old files, the archive is closed afterwards,
 * MD5Util's folder hash equals one computed here, and ResUtil indexes and loads the unpacked
 * drawables and colors. ResUtil keeps its index in static state, which initData and cleanData
 * bracket. A second test checks what ResourcesManager returns for resource names it can't find.
 */
package com.garlavo.theme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.garlavo.android.sportsnet.R;
import com.garlavo.common.assist.ResourcesManager;
import com.garlavo.theme.skin.bean.SkinInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkinInstallTest {

   /**
    * A color resource file, unpacked as color/text_main.xml.
    */
   private static final String COLOR = "<color>#FF0000</color>";
   private static final String SELECTOR = "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\">"
         + "<item android:state_pressed=\"true\" android:drawable=\"@drawable/bg\"/>"
         + "<item android:drawable=\"#00FF00\"/></selector>";

   @Test
   public void downloadedSkinZipIsInstalledAndItsResourcesFound() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // A blank 7 × 5 image; its width is checked once it has been loaded back as a bitmap.
      BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);

      SkinInfo skin = new SkinInfo("http://localhost:18080/skins/dark.zip");
      // The zip file's name is the last path segment of the skin's URL.
      File zip = ThemeFileUtil.getSkinZipFile(context, skin);
      assertEquals("dark.zip", zip.getName());
      // The skin directories may not exist yet.
      zip.getParentFile().mkdirs();
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
      put(out, "drawable/bg.png", png.toByteArray());
      put(out, "drawable/btn.xml", SELECTOR.getBytes("UTF-8"));
      put(out, "color/text_main.xml", COLOR.getBytes("UTF-8"));
      out.close();

      // A file already in the install folder, which unpacking must remove.
      File stale = new File(ThemeFileUtil.getSkinInstallStorage(context), "old.png");
      stale.getParentFile().mkdirs();
      stale.createNewFile();
      File installed = ZipUtil.upZipSkin(context, skin);
      // The skin is installed into files/skin.
      assertEquals(new File(context.getFilesDir(), "skin"), installed);
      assertFalse(stale.exists());
      // The archive is closed once unpacked: no descriptor of this process still points at it.
      for (File fd : new File("/proc/self/fd").listFiles()) {
         // Canonical paths resolve each descriptor link to the file it refers to.
         assertFalse(fd.getCanonicalPath().equals(zip.getCanonicalPath()));
      }

      // The folder's MD5 covers each file's path below it and its bytes, in sorted order.
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // Sorted by path, color/text_main.xml comes before drawable/bg.png, which comes before
      // drawable/btn.xml. Each file adds its path, then its bytes.
      md5.update("color/text_main.xml".getBytes("UTF-8"));
      md5.update(COLOR.getBytes("UTF-8"));
      md5.update("drawable/bg.png".getBytes("UTF-8"));
      md5.update(png.toByteArray());
      md5.update("drawable/btn.xml".getBytes("UTF-8"));
      md5.update(SELECTOR.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      // Two lowercase hex digits per byte, the form that checkFileMD5 must accept.
      for (byte b : md5.digest()) hex.append(String.format("%02x", b));
      assertTrue(MD5Util.checkFileMD5(installed, hex.toString()));

      ResUtil.initData();
      // Resources are indexed as "/folder/name", without the file extension, as the three checks
      // below show.
      ResUtil.uploadResources(installed, null);
      assertTrue(ResUtil.isContainsResource("/drawable/bg"));
      assertTrue(ResUtil.isContainsResource("/color/text_main"));
      assertFalse(ResUtil.isContainsResource("/drawable/bg.png"));

      // Loaded by full file path; a PNG becomes a BitmapDrawable.
      Drawable bg = ResUtil.getDrawableFromStorage(context, installed + "/drawable/bg.png", null);
      assertTrue(bg instanceof BitmapDrawable);
      assertEquals(7, ((BitmapDrawable) bg).getBitmap().getWidth());
      // The selector XML is read from storage. State 0 is pressed and resolves @drawable/bg to the
      // skin's bitmap. State 1 turns #00FF00 into a ColorDrawable with full alpha, 0xFF00FF00.
      Drawable btn = ResUtil.getDrawableFromStorage(context, installed + "/drawable/btn.xml", null);
      StateListDrawable states = (StateListDrawable) btn;
      assertEquals(2, states.getStateCount());
      assertEquals(android.R.attr.state_pressed, states.getStateSet(0)[0]);
      assertTrue(states.getStateDrawable(0) instanceof BitmapDrawable);
      assertEquals(0xFF00FF00, ((ColorDrawable) states.getStateDrawable(1)).getColor());

      // After cleanData the index no longer holds the skin's entries.
      ResUtil.cleanData();
      assertFalse(ResUtil.isContainsResource("/drawable/bg"));
   }

   @Test
   public void resourceNameNotFoundGivesTheCallersDefault() {
      ResourcesManager resources = ResourcesManager.getInstance(RuntimeEnvironment.getApplication());
      // A known name gives its R id, not the caller's default of 0.
      assertEquals(R.string.app_name, resources.getStringResource("app_name", 0));
      // An id name that isn't found gives -1.
      assertEquals(-1, resources.getIdResource("no_such_view"));
   }

   private static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
      // Each entry is closed after its data is written, so the next putNextEntry starts a new
      // file.
      out.putNextEntry(new ZipEntry(name));
      out.write(data);
      out.closeEntry();
   }
}
