package com.garlavo.theme.skin.interfaces;

import java.io.File;

public interface EveryFileListener {

    /**
     * Called for every file and directory of a tree; returning false for a directory skips its
     * children.
     */
    boolean everyFileIn(File file);
}
