// Stand-in for binaryprefs (com.ironz.binaryprefs): the writer a Persistable writes its fields to.
package com.ironz.binaryprefs.serialization.serializer.persistable.io;

/**
 * This stub writes only ints and strings; the library's DataOutput also writes booleans, longs and
 * other types.
 */
public interface DataOutput {
    void writeInt(int value);

    void writeString(String value);
}
