/*
 * Holds cache metadata for an HTTP response (content length, charset, Last-Modified and ETag) and
 * stores it as a length-prefixed binary block at the start of a stream. The layout is an int
 * header length, then the long content length, then each string as an int byte length followed by
 * its bytes, all written and read through ByteBufferUtil. read and skipHeader both consume the int
 * length first, so the stream ends up at whatever follows the header.
 */
package com.garlavo.common.connection;

import com.garlavo.common.connection.util.ByteBufferUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpDataHeader {
   public static final int VERSION = 0;

   public long contentLength = -1L;
   public String charset = null;

   public String lastModified = null;
   public String eTag = null;

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(64);

      builder.append("content length(");
      builder.append(contentLength);
      builder.append("), charset(");
      builder.append(charset);
      builder.append("), last modified(");
      builder.append(lastModified);
      builder.append("), e-tag(");
      builder.append(eTag);
      builder.append(")");

      return builder.toString();
   }

   public void write(OutputStream stream) throws IOException {
// @formatter:off
      final int charsetLength = ByteBufferUtil.bytesLength(charset);
      final int lastModifiedLength = ByteBufferUtil.bytesLength(lastModified);
      final int eTagLength = ByteBufferUtil.bytesLength(eTag);
      // headerLength leaves out its own int prefix. If SIZE_LONG is 8 and SIZE_INT is 4, a 5-byte
      // charset with both other strings empty gives 8+4+5+4+4+0+4+0 = 29.
      final int headerLength = ByteBufferUtil.SIZE_LONG +
            ByteBufferUtil.SIZE_INT + charsetLength +
            ByteBufferUtil.SIZE_INT + lastModifiedLength +
            ByteBufferUtil.SIZE_INT + eTagLength;

      // The extra SIZE_INT bytes hold the leading headerLength, so the buffer is exactly the bytes
      // written.
      final byte[] buffer = new byte[headerLength + ByteBufferUtil.SIZE_INT];

      int offset = 0;
      offset = ByteBufferUtil.writeInt(buffer, offset, headerLength);
      offset = ByteBufferUtil.writeLong(buffer, offset, contentLength);
      offset = ByteBufferUtil.writeInt(buffer, offset, charsetLength);
      offset = ByteBufferUtil.writeString(buffer, offset, charset);
      offset = ByteBufferUtil.writeInt(buffer, offset, lastModifiedLength);
      offset = ByteBufferUtil.writeString(buffer, offset, lastModified);
      offset = ByteBufferUtil.writeInt(buffer, offset, eTagLength);
      // The offset returned here is not needed because the buffer ends exactly after the eTag
      // bytes.
      ByteBufferUtil.writeString(buffer, offset, eTag);
// @formatter:on

      stream.write(buffer);
   }

   public static HttpDataHeader read(InputStream stream) throws IOException {
      final HttpDataHeader header = new HttpDataHeader();
      final int headerLength = readHeaderLength(stream);

      // A zero or negative length gives a header with the defaults: a content length of -1 and
      // null strings.
      if (headerLength > 0) {
         final byte[] buffer = new byte[headerLength];
         // readFully throws EOFException if the stream ends before the whole header has been read.
         new DataInputStream(stream).readFully(buffer);
         if (stream.markSupported()) {
            // Sets the mark just past the header, where the body begins.
            stream.mark(0);
         }

         // A one-element array serves as a shared offset that each read helper advances, so
         // consecutive reads walk through the buffer.
         final int[] offset = new int[1];
         header.contentLength = ByteBufferUtil.readLong(buffer, offset);

         int tempLength = ByteBufferUtil.readInt(buffer, offset);
         header.charset = ByteBufferUtil.readString(buffer, offset, tempLength);

         tempLength = ByteBufferUtil.readInt(buffer, offset);
         header.lastModified = ByteBufferUtil.readString(buffer, offset, tempLength);

         tempLength = ByteBufferUtil.readInt(buffer, offset);
         header.eTag = ByteBufferUtil.readString(buffer, offset, tempLength);
      }

      return header;
   }

   public static void skipHeader(InputStream stream) throws IOException {
      final int headerLength = readHeaderLength(stream);
      if (headerLength > 0) {
         new DataInputStream(stream).skipBytes(headerLength);
         if (stream.markSupported()) {
            stream.mark(0);
         }
      }
   }

   private static int readHeaderLength(InputStream stream) throws IOException {
      final byte[] buffer = new byte[ByteBufferUtil.SIZE_INT];
      new DataInputStream(stream).readFully(buffer);
      // Reads exactly SIZE_INT bytes and decodes them as an int at offset 0.
      return ByteBufferUtil.readInt(buffer, 0);
   }
}
