/*
 * Plain holder that pairs a position index with a background resource id and a text resource id.
 * The constructor sets all three, and the setters can change them later with no checks on the
 * values.
 */
package com.pingan.alivedemo.adapter;

public class ItemBean {



    public ItemBean(int index, int backgroundResId, int textResId) {
        this.index = index;
        this.backgroundResId = backgroundResId;
        this.textResId = textResId;
    }

    private int index;
    private int backgroundResId;
    private int textResId;



    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    public int getTextResId() {
        return textResId;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }
}
