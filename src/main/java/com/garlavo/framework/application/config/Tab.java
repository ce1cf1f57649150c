package com.garlavo.framework.application.config;

/**
 * A tab of a tab group: its text, the id of the page it opens and its options.
 */
public class Tab {

    private final String mText;
    private final String mDefaultPage;
    private final String mOptions;

    Tab(String text, String defaultPage, String options) {
        mText = text;
        mDefaultPage = defaultPage;
        mOptions = options;
    }

    public String getText() {
        return mText;
    }

    public String getDefaultPage() {
        return mDefaultPage;
    }

    public String getOptions() {
        return mOptions;
    }
}
