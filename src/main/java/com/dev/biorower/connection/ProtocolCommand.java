/*
 * Protocol command descriptor keyed by its command byte; it keeps the code and a label.
 */
package com.dev.biorower.connection;

import com.dev.biorower.util.Keyed;

public class ProtocolCommand implements Keyed<Byte> {

    public final byte code;
    public final String label;


    /**
     * Only code and id are stored; description, version range, buffer size and timeout are
     * accepted but not kept.
     */
    public ProtocolCommand(byte code, String description, String id, int minVersion, int maxVersion, int bufferSize, int timeoutMs) {
        this.code = code;
        this.label = id;
    }

    public boolean matches(byte other) {
        return code == other;
    }

    /**
     * Equal codes match; labels are ignored.
     */
    public boolean matches(ProtocolCommand o) {
        return matches(o.code);
    }


    @Override
    public Byte getKey() {
        return code;
    }
}
