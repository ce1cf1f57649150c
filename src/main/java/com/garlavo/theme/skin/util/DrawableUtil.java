/*
 * Builds Drawables from the files of an installed skin. getDrawableFromXml turns a selector text
 * file into a StateListDrawable and resolves each item through getItemDrawable. That method
 * checks, in order, for a colour, a same-named file beside the XML and an app drawable of that
 * name. decodeDrawableFromFile turns an image file into a bitmap or nine-patch drawable. Only
 * constants are shared, so each call reads its file afresh.
 */
package com.garlavo.theme.skin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Xml;

import com.garlavo.theme.skin.bean.Res;
import com.garlavo.theme.skin.bean.SkinFile;
import com.garlavo.theme.util.ResUtil;
import com.garlavo.theme.util.ThemeFileUtil;
import com.garlavo.theme.util.ThemeLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DrawableUtil {

    private static final String S_TAG_SELECTOR = "selector";
    private static final String S_TAG_ITEM = "item";
    private static final String S_ATTR_DRAWABLE = "drawable";
    private static final String S_DRAWABLE_REF = "@drawable/";

    /**
     * A skin's drawable XML is a text file, which Android cannot inflate, so a selector is read
     * here: each item's android:state_* attributes and its android:drawable, either a colour
     * ("#RRGGBB") or "@drawable/name", taken from the skin folder of the XML file and else from the
     * app. Returns null for any other XML or on a parse error.
     */
    public static Drawable getDrawableFromXml(Context context, SkinFile file) {
        // try-with-resources closes the stream on every path, including the early null return and
        // the catch.
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            // nextTag moves to the root element; non-whitespace text before it throws and ends in
            // the catch.
            if (parser.nextTag() != XmlPullParser.START_TAG || !S_TAG_SELECTOR.equals(parser.getName()))
                return null;
            StateListDrawable selector = new StateListDrawable();
            int event;
            // Nesting is not tracked, so an item element at any depth under the root is read.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || !S_TAG_ITEM.equals(parser.getName())) continue;
                int count = parser.getAttributeCount();
                // The attribute count is an upper bound on the states; the array is trimmed before
                // use.
                int[] states = new int[count];
                int stateCount = 0;
                Drawable dr = null;
                for (int i = 0; i < count; i++) {
                    String name = parser.getAttributeName(i);
                    // The prefix is dropped, so "android:state_pressed" becomes "state_pressed"; a
                    // name without a colon gives indexOf -1 and stays whole.
                    name = name.substring(name.indexOf(':') + 1);
                    String value = parser.getAttributeValue(i);
                    if (S_ATTR_DRAWABLE.equals(name)) dr = getItemDrawable(context, file, value);
                    else {
                        // Names that resolve to 0 in the android package are dropped.
                        int id = Resources.getSystem().getIdentifier(name, "attr", "android");
                        // "true" stores the positive id and any other value the negative one, so
                        // state_enabled="false" adds -state_enabled, matching only when not
                        // enabled.
                        if (id != 0) states[stateCount++] = Boolean.parseBoolean(value) ? id : -id;
                    }
                }
                // Items without a usable drawable are skipped. addState keeps file order and
                // StateListDrawable uses the first matching item, so a stateless item placed first
                // hides every later one.
                if (dr != null) {
                    int[] itemStates = new int[stateCount];
                    System.arraycopy(states, 0, itemStates, 0, stateCount);
                    selector.addState(itemStates, dr);
                }
            }
            return selector;
        } catch (Exception e) {
            ThemeLog.i("DrawableUtil", "cannot read " + file + ": " + e);
            return null;
        }
    }

    /**
     * Resolves one item's android:drawable value, returning null for values that are neither a
     * colour nor a drawable reference.
     */
    private static Drawable getItemDrawable(Context context, File xml, String value) {
        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws on anything else; the
        // caller's catch handles that.
        if (value.startsWith("#")) return new ColorDrawable(Color.parseColor(value));
        if (!value.startsWith(S_DRAWABLE_REF)) return null;
        String name = value.substring(S_DRAWABLE_REF.length());
        // "@drawable/btn_bg" matches a sibling such as btn_bg.png, since the extension is ignored;
        // the first match in listFiles order wins.
        File[] files = xml.getParentFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && name.equals(ThemeFileUtil.getFileNameNoExtrnal(f)))
                    return ResUtil.getDrawableFromStorage(context, f.getPath(), null);
            }
        }
        // Falls back to the app's own drawable of that name, where an id of 0 means there is none.
        int id = ResUtil.getIdUseName(context, S_ATTR_DRAWABLE, name, context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    /**
     * Decodes an image file; a compiled nine-patch keeps its stretch areas.
     */
    public static Drawable decodeDrawableFromFile(Context context, SkinFile file, Res res) throws IOException {
        // decodeFile returns null for a missing or undecodable file; this turns that into an
        // IOException naming the file and the Res.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) throw new IOException("cannot decode " + file + " for " + res);
        // Only a compiled nine-patch carries a chunk; any other image is drawn as a plain bitmap,
        // and the nine-patch gets empty padding.
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk))
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
