/*
 * Gson type token describing a HashMap of String keys to String values.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import com.google.gson.reflect.TypeToken

class HashMapTypeToken internal constructor() : TypeToken<HashMap<String, String>>()
