/*
 * Resolves where skins live on disk and supplies the file helpers used around them. Download and
 * install locations come from the SkinManagerBuilder when it supplies them. Otherwise they fall
 * back to external storage/package/download/skin and files dir/skin, and the color and state-list
 * folders sit beneath the install location. Other helpers strip extensions, take a file name from
 * a URL, delete trees depth first and walk a tree with a listener.
 */
package com.garlavo.theme.util;

import android.content.Context;
import android.os.Environment;

import com.garlavo.theme.skin.SkinManager;
import com.garlavo.theme.skin.bean.SkinInfo;
import com.garlavo.theme.skin.bean.SkinManagerBuilder;
import com.garlavo.theme.skin.interfaces.EveryFileListener;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ThemeFileUtil {

    private static final String S_URL_SEPARATOR = "/";
    private static final String S_SKIN_DIR_DIRECTORYNAME = "skin";
    private static final String S_DIR_NAME_COLOR = "color";
    private static final String S_DIR_NAME_COLOR_STATELIST = "statelist";
    private static final String S_DIR_NAME_DOWNLOAD = "download";

    private static File sAppStorage;
    private static File sSkinStorage;

    /**
     * While sAppStorage is null, this returns the context's internal files directory on each call,
     * or null when there is no context.
     */
    public static File getAppStorage(Context context) {
        if (sAppStorage == null) {
            if(context == null) return null;
            return context.getFilesDir();
        }
        return sAppStorage;
    }

    public static File getSkinZipFile(Context context, SkinInfo skin) {
        File downloadPath = getSkinDownloadStorage(context);
        String zipName = SkinManager.getZipName(skin);
        if (downloadPath == null || zipName == null || zipName.length() <= 0) return null;
        return new File(downloadPath.getPath() + File.separator + zipName);
    }

    /**
     * Examples: "bg.9.png" becomes "bg", so nine-patch images lose both suffixes, and "a.b.png"
     * becomes "a.b". "README" and directory names stay unchanged, and null gives an empty string.
     */
    public static String getFileNameNoExtrnal(File file) {
        if (file == null) return "";
        String name = file.getName();
        if (!file.isDirectory()) {
            if (name.endsWith(".9.png")) name = name.substring(0, name.indexOf(".9.png"));
            else {
                int index = name.lastIndexOf(".");
                if (index >= 0) name = name.substring(0, index);
            }
        }
        return name;
    }

    // / <summary>
    // / 从URL中分解出文件名
    // / </summary>
    public static String getZipName(String link) {
        if (link == null) return null;
        // split drops trailing empty parts, so "a/b/dark.zip" gives "dark.zip" and "a/b/" gives
        // "b". A link with no '/' gives null.
        String[] paths = link.split(S_URL_SEPARATOR);
        if (paths == null || paths.length <= 1) return null;
        return paths[paths.length - 1];
    }

    /**
     * Empties the directory but keeps the directory itself.
     */
    public static void deleteAllInDir(File path) {
        if (path == null || !path.isDirectory()) return;
        for (File f : path.listFiles()) {
            if (f.exists()) {
                deleteDirs(f);
            }
        }
    }

    /**
     * Children are removed before the directory itself because File.delete fails on a directory
     * that is not empty.
     */
    public static void deleteDirs(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (f.exists()) {
                    deleteDirs(f);
                }
            }
        }
        if (file.exists()) file.delete();
    }

    private static File getPrivateDownloadPath() {
        SkinManagerBuilder builder = SkinManager.getSkinManagerBuilder();
        if (builder != null) {
            File downloadPath = builder.getDownloadPath();
            if (downloadPath != null) return downloadPath;
        }
        return null;
    }

    private static File getPrivateInstallPath() {
        SkinManagerBuilder builder = SkinManager.getSkinManagerBuilder();
        if (builder != null) {
            File installPath = builder.getInstallPath();
            if (installPath != null) return installPath;
        }
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // / 下载文件路径

    public static File getSkinDownloadStorage(Context context) {
        // A builder-supplied download path wins on every call. The fallback is rebuilt from
        // external storage each time.
        File privatePath = getPrivateDownloadPath();
        if (privatePath != null) return privatePath;
        File path = getDownloadStorage(context);
        if (path == null) return null;
        return new File(path.getPath() + File.separator + S_SKIN_DIR_DIRECTORYNAME);
    }

    private static File getDownloadStorage(Context context) {
        if (context == null) return null;
        // / 获取存放下载文件的文件夹。
        File sdRoot = getSdCardPath();
        if (sdRoot == null) return null;
        return new File(sdRoot.getPath() + File.separator + context.getPackageName()
                + File.separator + S_DIR_NAME_DOWNLOAD);
    }

    public static File getSdCardPath() {
        File sdDir = Environment.getExternalStorageDirectory();// 获取SD卡根目录
        if (sdDir == null) return null;
        return sdDir;
    }

    /**
     * The storage counts as ready only when the external root exists, is a directory, and is both
     * readable and writable.
     */
    public static boolean checkSdCardReady() {
        File file = getSdCardPath();
        return file != null && file.exists() && file.isDirectory() && file.canRead()
                && file.canWrite();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////
    // / 皮肤安装文件路径

    public static File getSkinInstallStorage(Context context) {
        // The builder's install path is checked on every call. The fallback, however, is computed
        // once and cached in sSkinStorage, so later calls ignore the context passed in.
        File privatePath = getPrivateInstallPath();
        if (privatePath != null) return privatePath;
        if (sSkinStorage == null) {
            File path = getAppStorage(context);
            if (path == null) return null;
            sSkinStorage = new File(path.getPath() + File.separator + S_SKIN_DIR_DIRECTORYNAME);
        }
        return sSkinStorage;
    }

    /**
     * Color resources live in the "color" folder under the install location, and state lists one
     * level deeper in "color/statelist".
     */
    public static File getColorStorage(Context context) {
        File installPath = getSkinInstallStorage(context);
        if (installPath == null) return null;
        return new File(installPath.getAbsolutePath() + File.separator + S_DIR_NAME_COLOR);
    }

    public static File getColorSListStorage(Context context) {
        File colorPath = getColorStorage(context);
        if (colorPath == null) return null;
        return new File(colorPath.getAbsolutePath() + File.separator + S_DIR_NAME_COLOR_STATELIST);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void everyFileIn(File file, Comparator<File> comparator, EveryFileListener lis) {
        // Visits in pre-order, so the listener sees each directory before its children. Returning
        // false for a directory prunes its subtree, while the return value for a file is ignored.
        // Children are sorted by the comparator when one is given, and otherwise kept in listFiles
        // order.
        if (file == null || !file.exists() || lis == null) return;

        if (file.isFile()) lis.everyFileIn(file);
        else {
            boolean goAhead = lis.everyFileIn(file);
            if (!goAhead) return;
            File[] files = file.listFiles();
            if (comparator != null) Arrays.sort(files, comparator);
            for (File f : files) {
                everyFileIn(f, comparator, lis);
            }
        }
    }

    /**
     * Drops the last four characters when the fourth from the end is a dot. For example,
     * "dark.zip" becomes "dark" and "skin.tar" becomes "skin", while "a.b" and "dark.zip2" stay
     * unchanged.
     */
    public static String getDirName(String zipName) {
        if (zipName != null && zipName.length() > 0 && ifRightFile(zipName))
            return zipName.substring(0, zipName.length() - 4);
        return zipName;
    }

    private static boolean ifRightFile(String zipName) {
        if (zipName == null) return false;
        int len = zipName.length();
        if (len < 4 || zipName.charAt(len - 4) != '.') return false;
        return true;
    }
}
