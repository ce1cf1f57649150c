/*
 * Writes an HttpDataHeader to a byte stream followed by a four-byte body, reads it back, and
 * checks that the set fields return, the unset lastModified stays null, and the stream is left at
 * the body's first byte.
 */
package com.garlavo.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDataHeaderTest {
   @Test
   public void cacheHeaderIsReadBackBeforeTheBody() throws Exception {
      HttpDataHeader header = new HttpDataHeader();
      header.contentLength = 4;
      header.charset = "UTF-8";
      header.eTag = "\"v1\"";
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      header.write(out);
      out.write("body".getBytes("UTF-8"));

      ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
      // read must consume exactly the header bytes, or the body read at the end would not be
      // "body".
      HttpDataHeader read = HttpDataHeader.read(in);
      assertEquals(4, read.contentLength);
      assertEquals("UTF-8", read.charset);
      assertNull(read.lastModified);
      assertEquals("\"v1\"", read.eTag);
      assertEquals("body", new String(in.readAllBytes(), "UTF-8"));
   }
}
