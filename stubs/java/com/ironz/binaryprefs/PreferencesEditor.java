// Stand-in for binaryprefs (com.ironz.binaryprefs): the editor of Preferences, with
// putPersistable.
package com.ironz.binaryprefs;

import android.content.SharedPreferences;

import com.ironz.binaryprefs.serialization.serializer.persistable.Persistable;

import java.util.Set;

public interface PreferencesEditor extends SharedPreferences.Editor {
    PreferencesEditor putPersistable(String key, Persistable value);

    @Override
    PreferencesEditor putString(String key, String value);

    @Override
    PreferencesEditor putStringSet(String key, Set<String> values);

    @Override
    PreferencesEditor putInt(String key, int value);

    @Override
    PreferencesEditor putLong(String key, long value);

    @Override
    PreferencesEditor putFloat(String key, float value);

    @Override
    PreferencesEditor putBoolean(String key, boolean value);

    @Override
    PreferencesEditor remove(String key);

    @Override
    PreferencesEditor clear();
}
