/*
 * Shares one Gson instance across the app for converting objects to and from JSON; both methods
 * pass straight through to it.
 */
package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;

public class MDGsonUtil {

    private static final MDGsonUtil INSTANCE = new MDGsonUtil();

    private final Gson gson = new Gson();

    public static MDGsonUtil getInstance() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
