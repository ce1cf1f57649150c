/*
 * Serves a 3-by-2 PNG at /logo.png and 404 elsewhere from a JDK HttpServer, with ImageFetcher's
 * persistent configuration set in setUp to use ic_delete as error image and its own disc cache
 * directory. The test fetches into an ImageView, then fetches a missing path to get the error
 * image, then fetches through a callback while the task context is paused. await polls up to 250
 * times at 20 ms, idling the main looper each time so results posted to the main thread are
 * delivered.
 */
package com.garlavo.common.connection.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageFetcherTest {
   private HttpServer mServer;
   private String mBase;

   @Before
   public void setUp() throws Exception {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // Encodes a blank 3-by-2 RGB image; the width of 3 is checked once decoded.
      ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      final byte[] bytes = png.toByteArray();
      mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      mServer.createContext("/", exchange -> {
         boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
         // For a 404 a length of -1 sends no body.
         exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
         try (OutputStream out = exchange.getResponseBody()) {
            if (found) {
               out.write(bytes);
            }
         }
      });
      mServer.start();
      mBase = "http://localhost:" + mServer.getAddress().getPort();

      Context context = RuntimeEnvironment.getApplication();
      ImageFetcher.setPersistentConfiguration(new ImageFetcherConfiguration.Builder(context, false).reset()
            .setErrorImage(android.R.drawable.ic_delete).setDiscCacheDirectory("images-persistent").build());
   }

   @After
   public void tearDown() {
      mServer.stop(0);
   }

   private static void await(BooleanSupplier done) throws InterruptedException {
      // At most 250 rounds of 20 ms, about five seconds.
      for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
         Thread.sleep(20);
         // Results reach the view only when the main looper runs, so it is idled on each round.
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Fails if the condition never held within the rounds.
      assertTrue(done.getAsBoolean());
   }

   @Test
   public void imageFetchedIntoViewOrCallbackAndErrorImageOnFailure() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      ImageTaskContext taskContext = new ImageTaskContext();
      ImageView view = new ImageView(context);
      ImageFetcher.getPersistentFetcher().execute(ImageTask.obtain(taskContext, mBase + "/logo.png", view));
      await(() -> view.getDrawable() != null);
      // A width of 3 shows the decoded bitmap is the served PNG.
      assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

      ImageView broken = new ImageView(context);
      ImageFetcher.getPersistentFetcher().execute(ImageTask.obtain(taskContext, mBase + "/none.png", broken));
      await(() -> broken.getDrawable() != null);
      // The drawable was created from ic_delete, the error image set in setUp.
      assertEquals(android.R.drawable.ic_delete, shadowOf(broken.getDrawable()).getCreatedFromResId());

      // a callback draws instead of the view, and a paused context holds the delivery until resume
      final List<Bitmap> drawn = new ArrayList<Bitmap>();
      // The TextView only gives the task a view; the bitmap goes to the callback.
      ImageTask task = ImageTask.obtain(taskContext, mBase + "/logo.png", new TextView(context));
      task.callback = new ImageFetchingCallback() {
         @Override
         public void onFetchingStarted(ImageTask task) {
         }

         @Override
         public void onFetchingFailed(ImageTask task, int code) {
         }

         @Override
         public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
            drawn.add(bitmap);
         }

         @Override
         public void onFetchingCanceled(ImageTask task) {
         }
      };
      // Paused before execute, so any result is held back.
      taskContext.pause();
      ImageFetcher.getPersistentFetcher().execute(task);
      shadowOf(Looper.getMainLooper()).idle();
      // Even with the looper idled, nothing is delivered while the context is paused.
      assertTrue(drawn.isEmpty());
      taskContext.resume();
      // Checked right after resume with no idle or wait, so the held bitmap must be delivered
      // during resume itself.
      assertEquals(1, drawn.size());
      // With a callback, the fetched bitmap is not set on the view, whose background stays null.
      assertNull(task.view.getBackground());
   }
}
