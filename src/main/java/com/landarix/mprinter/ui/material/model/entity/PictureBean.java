/*
 * Pairs a drawable with a path string whose value can be replaced later.
 */
package com.landarix.mprinter.ui.material.model.entity;

import android.graphics.drawable.Drawable;

import java.util.Objects;

public class PictureBean {

    private Drawable drawable;
    private String path;

    public PictureBean(Drawable drawable, String path) {
        // Builds a new Drawable from the source's constant state, so the bean holds its own
        // instance; a drawable without constant state throws NullPointerException.
        this.drawable = Objects.requireNonNull(drawable.getConstantState()).newDrawable();
        this.path = path;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
