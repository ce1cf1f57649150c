/*
 * Carries a config page's id and value map across a Parcel: writeToParcel writes the id and then
 * the map, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.garlavo.framework.application.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A page of the config: its id and its own values, such as the fragment classes that show it.
 */
public class Page implements Parcelable {

    private final String mId;
    /**
     * The map the parser passed in is stored as is, and is package-private so the config package
     * reads it directly.
     */
    final HashMap<String, String> mParams;

    Page(String id, HashMap<String, String> params) {
        mId = id;
        mParams = params;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeMap(mParams);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            final String id = source.readString();
            // readHashMap rebuilds the map with Page's class loader; the id must be read first
            // because it was written first.
            return new Page(id, source.readHashMap(Page.class.getClassLoader()));
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
