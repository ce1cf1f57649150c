/*
 * Maps each key to a file named by its MD5 hex digest and stores there an HttpDataHeader followed
 * by the raw body. readHeader and readBody parse the layout that put writes through a temporary
 * file and a rename.
 */
package com.garlavo.common.connection.cache.disc;

import com.garlavo.common.connection.HttpDataHeader;
import com.garlavo.common.connection.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One file per key in a directory: the file name is the MD5 of the key, and the file holds an
 * HttpDataHeader followed by the body.
 */
public class DiscCache {
   private static final char[] HEX = "0123456789abcdef".toCharArray();

   private final File mDirectory;

   public DiscCache(File directory) {
      mDirectory = directory;
      // The .nomedia marker is added only when the directory exists or could be made.
      if (directory.exists() || directory.mkdirs()) {
         StorageUtil.makeNomediaDirectory(directory);
      }
   }

   public File getFile(String key) {
      try {
         final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
         final char[] name = new char[digest.length * 2];
         for (int n = 0; n < digest.length; n++) {
            // Each digest byte gives two lowercase hex digits, high nibble first; the mask undoes
            // sign extension, so the byte 0xF3 (-13 in Java) gives 'f' then '3', and the 16-byte
            // digest gives a 32-character name.
            name[n * 2] = HEX[(digest[n] >> 4) & 0x0f];
            name[n * 2 + 1] = HEX[digest[n] & 0x0f];
         }
         return new File(mDirectory, new String(name));
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must provide MD5 and UTF-8, so these failures are reported as
         // unchecked.
         throw new IllegalStateException(e);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Returns null when the file is missing or unreadable.
    */
   public HttpDataHeader readHeader(File file) {
      if (!file.isFile()) {
         return null;
      }
      try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
         return HttpDataHeader.read(in);
      } catch (IOException e) {
         return null;
      }
   }

   public byte[] readBody(File file) throws IOException {
      try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
         // The header is skipped, then the rest of the file is copied in 8 KB chunks.
         HttpDataHeader.skipHeader(in);
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final byte[] buffer = new byte[8192];
         for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
         }
         return out.toByteArray();
      }
   }

   /**
    * Writes to a temporary file first, so a reader never sees half an entry.
    */
   public void put(File file, HttpDataHeader header, byte[] body) throws IOException {
      // Recreates the directory in case it was removed since construction.
      mDirectory.mkdirs();
      final File temp = new File(file.getPath() + ".tmp");
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
         header.write(out);
         out.write(body);
      }
      // On a failed rename the temporary file is deleted and the caller gets an IOException.
      if (!temp.renameTo(file)) {
         temp.delete();
         throw new IOException("Can't write " + file);
      }
   }
}
