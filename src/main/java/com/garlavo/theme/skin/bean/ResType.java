/*
 * The two resource kinds a skin Res may name.
 */
package com.garlavo.theme.skin.bean;

public enum ResType {
    drawable, color
}
