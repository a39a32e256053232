// Stand-in for binaryprefs (com.ironz.binaryprefs): the reader a Persistable reads its fields from.
package com.ironz.binaryprefs.serialization.serializer.persistable.io;

/**
 * This stub reads only ints and strings; the library's DataInput also reads booleans, longs and
 * other types.
 */
public interface DataInput {
    int readInt();

    String readString();
}
