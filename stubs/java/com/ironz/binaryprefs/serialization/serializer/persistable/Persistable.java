// Stand-in for binaryprefs (com.ironz.binaryprefs): an object that writes and reads its own fields,
// in a fixed order, so it can be stored in Preferences.
package com.ironz.binaryprefs.serialization.serializer.persistable;

import com.ironz.binaryprefs.serialization.serializer.persistable.io.DataInput;
import com.ironz.binaryprefs.serialization.serializer.persistable.io.DataOutput;

public interface Persistable {
    void writeExternal(DataOutput out);

    void readExternal(DataInput in);

    /** A copy; reading a stored value fills a clone of the default. */
    Persistable deepClone();
}
