package com.garlavo.theme.skin.bean;

/**
 * An app resource a skin file may replace. The type is null for anything but drawables and
 * colours.
 */
public class Res {

    private final ResType mType;
    private final String mEntryName;
    private final int mResId;

    private Res(ResType type, String entryName, int resId) {
        mType = type;
        mEntryName = entryName;
        mResId = resId;
    }

    public static Res obtain(ResType type, String entryName, int resId) {
        return new Res(type, entryName, resId);
    }

    @Override
    public String toString() {
        return mType + "/" + mEntryName + "(#0x" + Integer.toHexString(mResId) + ")";
    }
}
