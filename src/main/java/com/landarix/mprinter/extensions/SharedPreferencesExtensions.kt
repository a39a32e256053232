/*
 * Typed read and write helpers for Android SharedPreferences and the binaryprefs Preferences
 * store, plus LiveData wrappers that push one key's value to observers. Reads choose the getter
 * from a class token or from the runtime type of the default. Writes choose the editor method from
 * the value's runtime type and commit with apply. Each LiveData registers its change listener in
 * onActive and removes it in onInactive, so updates flow only while it has active observers.
 */
package com.landarix.mprinter.extensions

import android.arch.lifecycle.LiveData
import android.content.SharedPreferences
import android.util.Log
import com.ironz.binaryprefs.Preferences
import com.ironz.binaryprefs.serialization.serializer.persistable.Persistable

/**
 * 按[classOfT]读取[SharedPreferences]中的值
 */
fun <T> SharedPreferences.get(key: String, classOfT: Class<T>, defaultValue: T?): T? {
    val hasKey = contains(key)
    // Only a missing key combined with a null default returns null at once; otherwise the default
    // is passed as the fallback to the typed getter.
    return if (!hasKey && defaultValue == null) {
        null
    } else {
        // Dispatch is by class token, and Int::class.java is the primitive int class, so only that
        // token matches the Int branch; for example, Int::class.java with default 0 calls
        // getInt(key, 0). Any class not listed yields null.
        when (classOfT) {
            Int::class.java -> getInt(key, defaultValue as Int) as T
            Float::class.java -> getFloat(key, defaultValue as Float) as T
            String::class.java -> getString(key, defaultValue as String) as T
            Boolean::class.java -> getBoolean(key, defaultValue as Boolean) as T
            Long::class.java -> getLong(key, defaultValue as Long) as T
            else -> null
        }
    }
}

operator fun <T> Preferences.get(key: String, defaultValue: T?): T? {
    val hasKey = contains(key)
    return if (!hasKey && defaultValue == null) {
        null
    } else {
        // The getter follows the default's runtime type, so get(key, 5L) calls getLong. A null
        // default with an existing key falls to the else branch and yields null.
        when (defaultValue) {
            is Int -> getInt(key, defaultValue) as T
            is Float -> getFloat(key, defaultValue) as T
            is String -> getString(key, defaultValue) as T
            is Boolean -> getBoolean(key, defaultValue) as T
            is Long -> getLong(key, defaultValue) as T
            is Persistable -> getPersistable(key, defaultValue) as T
            else -> null
        }
    }
}

inline fun <reified T> SharedPreferences.put(key: String, value: T) {
    // Null values return early, so put never removes a key, and values of unlisted types are
    // ignored.
    if (value == null) return
    when (value) {
        is Int -> edit().putInt(key, value).apply()
        is Float -> edit().putFloat(key, value).apply()
        is String -> edit().putString(key, value).apply()
        is Boolean -> edit().putBoolean(key, value).apply()
        is Long -> edit().putLong(key, value).apply()
    }
}

inline fun <reified T> Preferences.put(key: String, value: T) {
    if (value == null) return
    when (value) {
        is Int -> edit().putInt(key, value).apply()
        is Float -> edit().putFloat(key, value).apply()
        is String -> edit().putString(key, value).apply()
        is Boolean -> edit().putBoolean(key, value).apply()
        is Long -> edit().putLong(key, value).apply()
        is Persistable -> edit().putPersistable(key, value).apply()
    }
}

fun <T> SharedPreferences.asLiveData(key: String, classOfT: Class<T>, defaultValue: T?): LiveData<T> {
    val preferences = this
    // The local class captures key, classOfT and defaultValue, so each call builds a LiveData
    // bound to a single key.
    class PreferenceLiveData : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {
        @Suppress("UNCHECKED_CAST")
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, propertyName: String) {
            // The listener is called for every changed key in the store, and only changes to this
            // key post a value.
            if (propertyName == key) {
                postValue(preferences.get(key, classOfT, defaultValue) as T)
            }

        }

        override fun onActive() {
            // The current value is posted before the listener is registered, so a new observer
            // gets the stored value at once rather than only later changes.
            postValue(preferences.get(key, classOfT, defaultValue))
            preferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onInactive() {
            Log.e("iUiListener_sss", "unregisterOnSharedPreferenceChangeListener")
            preferences.unregisterOnSharedPreferenceChangeListener(this)
        }

    }

    return PreferenceLiveData()
}

fun <T> Preferences.asLiveData(key: String, defaultValue: T?, getFirst: Boolean = true): LiveData<T> {
    val preferences = this
    class BinaryPreferenceLiveData : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {
        @Suppress("UNCHECKED_CAST")
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, propertyName: String) {
            if (propertyName == key) {
                Log.i("asLiveData","${preferences.get(key, defaultValue)}")
                // The value is re-read through Preferences.get, so its type follows defaultValue.
                postValue(preferences.get(key, defaultValue))
            }
        }

        override fun onActive() {
            // With getFirst false, observers receive nothing until the key changes after
            // activation.
            if (getFirst){
                postValue(preferences.get(key, defaultValue))
            }
            Log.e("asLiveData", "registerOnSharedPreferenceChangeListener")
            preferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onInactive() {
            Log.e("asLiveData", "unregisterOnSharedPreferenceChangeListener")
            preferences.unregisterOnSharedPreferenceChangeListener(this)
        }

    }

    return BinaryPreferenceLiveData()
}
