// Stand-in for binaryprefs (com.ironz.binaryprefs): SharedPreferences that can also hold
// Persistable objects.
package com.ironz.binaryprefs;

import android.content.SharedPreferences;

import com.ironz.binaryprefs.serialization.serializer.persistable.Persistable;

public interface Preferences extends SharedPreferences {
    <T extends Persistable> T getPersistable(String key, T defValue);

    @Override
    PreferencesEditor edit();
}
