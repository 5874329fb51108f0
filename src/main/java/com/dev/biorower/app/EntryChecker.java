/*
 * Reports whether any record of type 2 or 3 carries the 16-bit value 6157 in its payload, stopping
 * at the first match.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.ByteUtils;

import java.util.List;

public class EntryChecker {


    public static boolean containsMatchingEntry(List<DataRecord> dataNodes) {

        boolean out = false;
        ByteBuffer buffer;
        // An empty list returns false.
        for (DataRecord record : dataNodes) {

            if (record.type == 2 || record.type == 3) {

                // the payload is read as a sequence of 16-bit values
                buffer = new ByteBuffer(record.payload);
                // Integer division drops an odd trailing byte: a 5-byte payload yields two values,
                // and its last byte is never read.
                int count = buffer.bytes.length / 2;
                int value;

                for (int i = 0; i < count; ++i) {

                    value = ByteUtils.readShort(buffer);
                    if (value == 6157) {
                        out = true;
                        break;
                    }
                }
            }

            if (out) {
                break;
            }
        }
        return out;
    }
}
