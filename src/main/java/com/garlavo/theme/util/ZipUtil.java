/*
 * Extracts a zip archive into a directory, after emptying that directory, and returns the
 * directory. upZipSkin applies this to skin installation: it takes the archive from the skin
 * download folder and extracts it into the skin install folder.
 */
package com.garlavo.theme.util;

import android.content.Context;

import com.garlavo.theme.skin.bean.SkinInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

    private final static int S_BUFFER_SIZE = 1024;

    public static File upZipFile(File zipFile, String outputDir) throws ZipException, IOException {
        if (outputDir == null) return null;
        File desDir = new File(outputDir);
        return upZipFile(zipFile, desDir);
    }

    /**
     * 解压是会本地文件夹内文件全部删除
     */
    public static File upZipFile(File zipFile, File outputDir) throws ZipException, IOException {
        // Null arguments return null without touching the disk. The output directory is emptied
        // before the archive is opened.
        if (outputDir == null || zipFile == null) return null;
        if (outputDir.exists()) ThemeFileUtil.deleteAllInDir(outputDir);
        outputDir.mkdirs();
        // The trailing separator stops a sibling such as "skin2" from passing the prefix test
        // against "skin".
        String outputRoot = outputDir.getCanonicalPath() + File.separator;
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String str = outputDir.getPath() + File.separator + entry.getName();
                File desFile = new File(str);
                // skip entries that would land outside the output directory
                if (!desFile.getCanonicalPath().startsWith(outputRoot)) continue;
                if (entry.isDirectory()) {
                    desFile.mkdirs();
                } else {
                    InputStream in = zf.getInputStream(entry);
                    // Missing parent folders are created first. If the parent already exists, any
                    // old file is deleted so that createNewFile starts from empty.
                    File fileParentDir = desFile.getParentFile();
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs();
                    } else if (desFile.exists())
                        desFile.delete();

                    desFile.createNewFile();

                    OutputStream out = new FileOutputStream(desFile);
                    try {
                        // Copies in 1024-byte chunks, and the entry's streams are closed in the
                        // finally block after each entry.
                        byte buffer[] = new byte[S_BUFFER_SIZE];
                        int realLength;
                        while ((realLength = in.read(buffer)) > 0) {
                            out.write(buffer, 0, realLength);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                }
            }
        } finally {
            zf.close();
        }
        return outputDir;
    }

    /**
     * Returns null when no zip name or download folder can be resolved, or when no install folder
     * is available.
     */
    public static File upZipSkin(Context context, SkinInfo skin) throws ZipException, IOException {
        File skinZip = ThemeFileUtil.getSkinZipFile(context, skin);
        File path = ThemeFileUtil.getSkinInstallStorage(context);
        return upZipFile(skinZip, path);
    }
}
