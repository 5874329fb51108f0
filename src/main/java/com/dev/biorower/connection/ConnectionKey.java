/*
 * Identifies a connection by a protocol command plus either a numeric id or a string key; a
 * numeric id also keeps its decimal text.
 */
package com.dev.biorower.connection;

public class ConnectionKey  {

    public final int numericId;
    public final String stringKey;
    public final ProtocolCommand protocol;


    public ConnectionKey(ProtocolCommand protypolCommand, int connectionKey) {
        this.protocol = protypolCommand;
        this.numericId = connectionKey;
        this.stringKey = Integer.toString(this.numericId);
    }

    public ConnectionKey(ProtocolCommand protypolCommand, String connectionKey) {
        this.protocol = protypolCommand;
        // -1 marks a string-keyed instance.
        this.numericId = -1;
        this.stringKey = connectionKey;
    }

    public boolean matches(ConnectionKey o) {
        // The comparison follows this key's kind: a numeric key 5 matches only when o.numericId is
        // 5, whatever o's string.
        return this.protocol.matches(o.protocol) && ((this.numericId != -1) ? (this.numericId == o.numericId) : this.stringKey.equals(o.stringKey));
    }

}
