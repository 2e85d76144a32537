package com.pelronor.hybird.md.engine.context;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps itself so that code without a context of its own can reach one.
 */
public class MDApplication extends Application {

    private static MDApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MDApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
