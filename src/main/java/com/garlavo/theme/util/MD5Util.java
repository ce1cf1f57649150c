/*
 * Computes an MD5 fingerprint of a single file or a whole directory tree and renders it as
 * uppercase hex. For a tree, getMD5 walks children in sorted order, updateFileMD5 feeds each
 * file's relative path and then its bytes into one shared MessageDigest, and updateDirMD5
 * recurses. The root's own name is never hashed, so only relative layout and contents count.
 */
package com.garlavo.theme.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class MD5Util {

    private static final String S_ALGORITHM_NAME = "MD5";
    private final static int S_BUFFER_SIZE = 2048;

    private static final String S_MD5_SEPARATOR = "/";

    protected static char hexDigits[] = {
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Returns null when the file is missing or no MD5 provider exists, and an empty string for an
     * empty or unlistable directory. A single file is hashed by its contents alone, without its
     * name.
     */
    public static String getMD5(File file) {
        MessageDigest messagedigest = getMessageDigest();

        if (file == null || !file.exists() || messagedigest == null) return null;

        if (file.isFile())
            updateFileMD5(messagedigest, file, null);
        else {
            File[] files = file.listFiles();
            // Sorting fixes the walk order, so the same tree gives the same digest whatever order
            // listFiles returns.
            sort(files);
            if (files == null || files.length <= 0) return "";
            for (File f : files) {
                String path = f.getName();
                if (f.isFile()) updateFileMD5(messagedigest, f, path);
                else updateDirMD5(messagedigest, f, path);
            }
        }

        return appendHexPair(messagedigest.digest());
    }

    /**
     * The comparison ignores case, so a lowercase expected value still matches the uppercase
     * digest. A null expected value or a null computed digest gives false.
     */
    public static boolean checkFileMD5(File file, String MD5) {
        if (MD5 == null) return false;
        String fileMD5 = getMD5(file);
        if (fileMD5 != null) return fileMD5.equalsIgnoreCase(MD5);
        return false;
    }

    private static void updateFileMD5(MessageDigest messagedigest, File file, String path) {
        if (messagedigest == null || file == null || !file.exists() || !file.isFile()) return;
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);

            // Prefixing the relative path, such as "drawable/bg.png", makes a renamed or moved
            // file change the digest even when its bytes do not. The path is encoded with the
            // platform default charset.
            if (path != null && path.length() > 0)
                messagedigest.update(path.getBytes());

            int numRead = 0;
            byte[] buffer = new byte[S_BUFFER_SIZE];
            while ((numRead = fis.read(buffer)) > 0)
                messagedigest.update(buffer, 0, numRead);
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void updateDirMD5(MessageDigest messagedigest, File file, String path) {
        if (messagedigest == null || file == null || !file.exists() || path == null || file.isFile())
            return;
        File[] files = file.listFiles();
        sort(files);
        // An empty directory still adds its relative path, so adding or removing one changes the
        // digest.
        if (files == null || files.length <= 0) messagedigest.update(path.getBytes());
        else {
            for (File f : files) {
                String myPath = path + S_MD5_SEPARATOR + f.getName();
                if (f.isFile()) updateFileMD5(messagedigest, f, myPath);
                else updateDirMD5(messagedigest, f, myPath);
            }
        }
    }

    private static MessageDigest getMessageDigest() {
        MessageDigest messagedigest = null;
        try {
            messagedigest = MessageDigest.getInstance(S_ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return messagedigest;
    }

    // / <summary>
    // / 将字节数组转换为十六进制字符串
    // / </summary>
    private static String appendHexPair(byte[] bt) {
        if (bt == null || bt.length <= 0) return null;
        StringBuffer sb = new StringBuffer(bt.length * 2);
        byte c0;
        byte c1;
        for (byte b : bt) {
            // Example: byte 0xA5 is -91 when signed. Masking with 0xf0 after int promotion gives
            // 160, and shifting right by four gives 10, so the high digit is 'A'. The low nibble 5
            // gives '5'.
            c0 = (byte) ((b & 0xf0) >> 4); // 取字节中高 4 位的数字转换
            c1 = (byte) (b & 0x0f); // 取字节中低 4 位的数字转换
            sb.append(hexDigits[c0]); // 将 10 进制转换为十六进制
            sb.append(hexDigits[c1]);

        }
        return sb.toString();
    }

    private static void sort(File[] files) {
        if (files != null) Arrays.sort(files);
    }
}
