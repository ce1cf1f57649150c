/*
 * Holds two pieces of static skinning state: a set of skin resource keys built from an installed
 * skin's file tree, and a weak-reference cache of drawables loaded from storage. uploadResources
 * fills the set and isContainsResource queries it, but the set exists only after initData,
 * cleanData or resetResourceSet has run. getDrawableFromStorage checks the cache first, loads from
 * disk on a miss and stores the result's ConstantState. Other helpers map layout attributes and
 * resource ids to names, types and Res objects.
 */
package com.garlavo.theme.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;

import com.garlavo.theme.skin.bean.Res;
import com.garlavo.theme.skin.bean.ResType;
import com.garlavo.theme.skin.bean.SkinFile;
import com.garlavo.theme.skin.util.ColorUtil;
import com.garlavo.theme.skin.util.DrawableUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

public class ResUtil {

    private static final String S_TYPE_COLOR = "color";
    private static final String S_TYPE_DRAWABLE = "drawable";

    private static HashSet<String> sSkinResource;

    public static boolean isContainsResource(String shortPath) {
        if (shortPath == null || sSkinResource == null) return false;
        return sSkinResource.contains(shortPath);
    }

    /**
     * Requires the set created by resetResourceSet. Example: a root holding drawable/icon.png,
     * walked with an empty path, adds "/drawable/icon" where the separator is '/'. A ".9.png"
     * suffix is dropped whole.
     */
    public static void uploadResources(File file, String path) {
        if (file == null || !file.exists()) return;
        if (path == null || path.length() <= 0) path = "";

        if (file.isFile()) {
            String name = ThemeFileUtil.getFileNameNoExtrnal(file);
            sSkinResource.add(path + File.separator + name);
        } else {
            File[] files = file.listFiles();
            if (files == null) return;
            for (File f : files) {
                String name = ThemeFileUtil.getFileNameNoExtrnal(f);
                String myPath = path + File.separator + name;
                if (f.isFile()) sSkinResource.add(myPath);
                else uploadResources(f, myPath);
            }
        }
    }

    public static void resetResourceSet() {
        if (sSkinResource == null) sSkinResource = new HashSet<String>();
        else sSkinResource.clear();
    }

    /**
     * Unlike initData, which only empties the key set, this also resets ColorUtil.
     */
    public static void cleanData() {
        resetResourceSet();
        ColorUtil.resetColorUtil();
    }

    public static void initData() {
        resetResourceSet();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // / 图片缓存
    private static final Object sLock = new Object();

    /** 图片缓存 */
    private static final LongSparseArray<WeakReference<Drawable.ConstantState>> sDrawableCache = new LongSparseArray<WeakReference<Drawable.ConstantState>>();

    /**
     * Clear out the drawable cache
     */
    public static void clearDrawableCache() {
        // Nulls the value of each entry whose state is still alive and leaves its key in place.
        // getCachedDrawable treats a null reference as a miss, so those drawables are reloaded on
        // the next request.
        synchronized (sLock) {
            int N = sDrawableCache.size();
            for (int i = 0; i < N; i++) {
                WeakReference<Drawable.ConstantState> ref = sDrawableCache.valueAt(i);
                if (ref != null) {
                    Drawable.ConstantState cs = ref.get();
                    if (cs != null) {
                        sDrawableCache.setValueAt(i, null);
                    }
                }
            }
        }
    }

    private static Drawable getCachedDrawable(Resources res, long key) {
        synchronized (sLock) {
            // newDrawable gives each caller its own Drawable built from the shared state. An entry
            // whose state was collected is deleted, so the key can be stored again.
            final WeakReference<Drawable.ConstantState> wr = sDrawableCache.get(key);
            if (wr != null) {   // we have the key
                final Drawable.ConstantState entry = wr.get();
                if (entry != null) {
                    return entry.newDrawable(res);
                }
                else {  // our entry has been purged
                    sDrawableCache.delete(key);
                }
            }
        }
        return null;
    }

    public static Drawable getDrawableFromStorage(Context context, String path, Res res) {
        return getDrawableFromStorage(context, new SkinFile(path), res);
    }

    private static long getKey(File file) {
        // Puts the absolute path's hash code in the upper 32 bits and leaves the lower 32 at zero.
        // For example, a path hashing to 1 gives key 0x100000000, and a null file gives 0.
        return file == null ? 0L : ((long) file.getAbsolutePath().hashCode()) << 32;
    }

    public static Drawable getDrawableFromStorage(Context context, SkinFile file, Res res) {
        if (context == null) return null;
        Drawable dr = null;
        long key = getKey(file);
        // The cache is consulted before the file is checked, so a drawable that is still cached
        // comes back without reading storage.
        dr = getCachedDrawable(context.getResources(), key);
        if (dr == null) {
            if (file == null || !file.exists()) return null;
            // Files ending in ".xml" go to DrawableUtil.getDrawableFromXml and all others to
            // decodeDrawableFromFile. A decode exception is printed and leaves dr null, so nothing
            // is cached and null is returned.
            if (file.getPath().endsWith(".xml")) dr = DrawableUtil.getDrawableFromXml(context, file);
            else if (file != null && file.exists()) {
                try {
                    dr = DrawableUtil.decodeDrawableFromFile(context, file, res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dr != null) putInCache(key, dr.getConstantState());
        }
        return dr;
    }

    private static void putInCache(long key, Drawable.ConstantState cs) {
        synchronized (sLock) { // save new value
            sDrawableCache.put(key, new WeakReference<Drawable.ConstantState>(cs));
        }
    }

    public static int getResourceId(AttributeSet set, String attrName) {
        // Reads the attribute from the Android namespace as a resource reference. It gives 0 when
        // the attribute is absent or either argument is null.
        return set == null || attrName == null ? 0 : set.getAttributeResourceValue("http://schemas.android.com/apk/res/android", attrName, 0);
    }

    public static Res getIdResource(Resources resource, int resourceId) {
        Res res = null;
        if (resource != null && resourceId != 0) {
            String entry = resource.getResourceEntryName(resourceId);
            String type = resource.getResourceTypeName(resourceId);
            // getType maps only "drawable" and "color", so any other type, such as "string",
            // reaches Res.obtain as null.
            res = Res.obtain(getType(type), entry, resourceId);
        }
        return res;
    }

    private static ResType getType(String type) {
        if (S_TYPE_DRAWABLE.equals(type)) return ResType.drawable;
        else if (S_TYPE_COLOR.equals(type)) return ResType.color;
        return null;
    }

    public static int getIdUseName(Context context, String type, String idName, String packageName) {
        // Resources.getIdentifier returns 0 when no resource matches, so 0 means "not found" as
        // well as "missing argument".
        return context == null || type == null || idName == null || packageName == null ? 0 : context.getResources().getIdentifier(idName, type, packageName);
    }

}
