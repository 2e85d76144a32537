package com.pelronor.hybird.md.engine.entity;

/**
 * What a window is opened with: its name (the fragment tag and back stack name) and its page's url.
 */
public class WindowParam {
    public String name;
    public String url;
}
