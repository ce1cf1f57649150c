package com.garlavo.framework.application.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlavo.common.application.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the merged config: the params of the local config asset with the server's over them, the
 * pages and the tab groups. Templated values name their placeholders as ${name}.
 */
public final class ConfigManager {

    private static Config sConfig = new Config();

    private ConfigManager() {
    }

    /**
     * Loads a config asset. With replace the loaded config takes the place of all that is held,
     * otherwise it only overrides what it names. A null file name loads nothing.
     */
    public static void load(ContainerConfigParser parser, String fileName, boolean replace) {
        if (fileName == null || parser == null) {
            return;
        }
        try {
            final Config config = parser.parse(fileName);
            if (replace) {
                sConfig = config;
            } else {
                sConfig.params.putAll(config.params);
                sConfig.pages.putAll(config.pages);
                sConfig.tabs.putAll(config.tabs);
            }
        } catch (Exception e) {
            Log.e("ConfigManager", "Can't load config " + fileName + ": " + e);
        }
    }

    /**
     * Restores a config that getParcelableConfig gave.
     */
    public static void load(Parcelable config) {
        if (config instanceof Config) {
            sConfig = (Config) config;
        }
    }

    public static Parcelable getParcelableConfig() {
        return sConfig;
    }

    public static void putParams(HashMap<String, String> params) {
        sConfig.params.putAll(params);
    }

    public static void putParam(String key, String value) {
        sConfig.params.put(key, value);
    }

    public static HashMap<String, String> getParams() {
        return sConfig.params;
    }

    public static String getValue(String key) {
        return sConfig.params.get(key);
    }

    /**
     * The page's own value, or the global one when the page has none.
     */
    public static String getValue(String key, String pageId) {
        final Page page = pageId == null ? null : sConfig.pages.get(pageId);
        if (page != null && page.mParams.containsKey(key)) {
            return page.mParams.get(key);
        }
        return getValue(key);
    }

    /**
     * Replaces each {name, value} pair's ${name} in the value; a null value and a placeholder left
     * unnamed become "". For example "a=${a}&b=${b}" with {"a","1"} gives "a=1&b=".
     */
    public static String getValue(String key, String pageId, String[]... replacements) {
        String value = getValue(key, pageId);
        if (value == null) {
            return null;
        }
        for (String[] pair : replacements) {
            value = value.replace("${" + pair[0] + "}", pair[1] == null ? "" : pair[1]);
        }
        return value.replaceAll("\\$\\{[^}]*\\}", "");
    }

    public static Page getPage(String id) {
        return sConfig.pages.get(id);
    }

    public static ArrayList<Tab> getTabs(String groupId) {
        return sConfig.tabs.get(groupId);
    }

    public static final class Config implements Parcelable {
        final HashMap<String, String> params = new HashMap<String, String>();
        final HashMap<String, Page> pages = new HashMap<String, Page>();
        final HashMap<String, ArrayList<Tab>> tabs = new HashMap<String, ArrayList<Tab>>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeMap(params);
            dest.writeTypedList(new ArrayList<Page>(pages.values()));
            dest.writeInt(tabs.size());
            for (Map.Entry<String, ArrayList<Tab>> group : tabs.entrySet()) {
                dest.writeString(group.getKey());
                dest.writeInt(group.getValue().size());
                for (Tab tab : group.getValue()) {
                    dest.writeString(tab.getText());
                    dest.writeString(tab.getDefaultPage());
                    dest.writeString(tab.getOptions());
                }
            }
        }

        @SuppressWarnings("unchecked")
        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                final Config config = new Config();
                config.params.putAll(source.readHashMap(Config.class.getClassLoader()));
                for (Page page : source.createTypedArrayList(Page.CREATOR)) {
                    config.pages.put(page.getId(), page);
                }
                for (int i = source.readInt(); i > 0; i--) {
                    final String id = source.readString();
                    final ArrayList<Tab> group = new ArrayList<Tab>();
                    for (int j = source.readInt(); j > 0; j--) {
                        group.add(new Tab(source.readString(), source.readString(), source.readString()));
                    }
                    config.tabs.put(id, group);
                }
                return config;
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }
}
