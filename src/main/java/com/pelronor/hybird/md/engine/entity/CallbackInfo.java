package com.pelronor.hybird.md.engine.entity;

/**
 * What a page's callback receives: the id it registered, the data (JSON) and an error text.
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
