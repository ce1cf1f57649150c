package com.garlavo.theme.skin.bean;

import java.io.File;

/**
 * A file of an installed skin.
 */
public class SkinFile extends File {

    public SkinFile(String path) {
        super(path);
    }
}
