/*
 * Chooses Android directories for cache files, preferring external storage when it is mounted and
 * otherwise falling back to the app's internal cache directory. A static initializer picks one way
 * to find the external cache, once per class load. On API level 8 (FROYO) and up it uses
 * Context.getExternalCacheDir; below that it builds Android/data/<package>/cache under the
 * external storage root. Missing directories are created when needed, and a failure leads to a
 * fallback directory rather than an exception.
 */
package com.garlavo.common.connection.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class StorageUtil {

    /**
     * Set once by the static block below and read only by getExternalCacheDirectory.
     */
    private static StorageCompatImpl IMPL;
    private final static String TAG = "StorageUtil";

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            IMPL = new FroyoStorageCompatImpl();
        } else {
            IMPL = new BaseStorageCompatImpl();
        }
    }

    private StorageUtil() {

    }

    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only mounted storage is treated as not
        // mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getCacheDirectory(Context context) {
        File appCacheDir = null;
        if (isExternalStorageMounted()) {
            appCacheDir = getExternalCacheDirectory(context);
        }
        // Covers both storage that is not mounted and an external cache directory that could not
        // be found or created.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        return appCacheDir;
    }

    public static File getIndividualCacheDirectory(Context context, String cacheDir) {
        File baseDir = getCacheDirectory(context);
        File individualDir = new File(baseDir, cacheDir);
        // If the subdirectory cannot be created, the shared base cache directory is returned
        // instead, so callers cannot rely on getting their own directory.
        if (individualDir.exists() || individualDir.mkdirs()) {
            return individualDir;
        }
        else
            return baseDir;
    }

    /**
     * Uses a path directly under the external storage root, not the app-specific area. When
     * storage is unmounted or creation fails, the internal cache directory is returned and the
     * cacheDir name is ignored.
     */
    public static File getSpecifiedCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        if (isExternalStorageMounted()) {
            File externalDir = Environment.getExternalStorageDirectory();
            appCacheDir = new File(externalDir, cacheDir);
        }
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs())) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }

    /**
     * A ".nomedia" file tells Android's media scanner to skip the directory; a failure to create
     * it is only logged.
     */
    public static void makeNomediaDirectory(File fileDir) {
        File noMedia = new File(fileDir, ".nomedia");
        try {
            if (!noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't create \".nomedia\" file in " + fileDir + ".", e);
        }
    }

    private static File getExternalCacheDirectory(Context context) {
        File dataDir = IMPL.getExternalCacheDir(context);
        if (dataDir == null) {
            Log.w(TAG, "No cache directory.");
            return null;
        }
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                Log.w(TAG, "Unable to create external cache directory.");
                return null;
            }
        }
        return dataDir;
    }

    private static interface StorageCompatImpl {
        public File getExternalCacheDir(Context context);
    }

    private static class BaseStorageCompatImpl implements StorageCompatImpl {
        @Override
        public File getExternalCacheDir(Context context) {
            // File(parent, child) joins the parts, giving <external>/Android/data/<package>/cache.
            File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "/Android/data/"), context.getPackageName());
            return new File(dataDir, "/cache/");
        }

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class FroyoStorageCompatImpl extends BaseStorageCompatImpl {

        @Override
        public File getExternalCacheDir(Context context) {
            return context.getExternalCacheDir();
        }

    }
}
