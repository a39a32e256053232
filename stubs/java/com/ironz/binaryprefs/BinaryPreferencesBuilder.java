// Stand-in for binaryprefs (com.ironz.binaryprefs): builds Preferences of a given name, stored in
// Android SharedPreferences of that name; Persistable values are kept as Base64 of their fields.
package com.ironz.binaryprefs;

import android.content.Context;

import com.ironz.binaryprefs.exception.ExceptionHandler;

public final class BinaryPreferencesBuilder {
    private final Context context;
    private String name = "default";
    private ExceptionHandler exceptionHandler;

    public BinaryPreferencesBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public BinaryPreferencesBuilder name(String name) {
        this.name = name;
        return this;
    }

    public BinaryPreferencesBuilder exceptionHandler(ExceptionHandler handler) {
        this.exceptionHandler = handler;
        return this;
    }

    public Preferences build() {
        return new BinaryPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE), exceptionHandler);
    }
}
