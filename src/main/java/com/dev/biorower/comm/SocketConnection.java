/*
 * Adapts an existing Socket to Connection: the streams come straight from the socket, and a
 * failure prints its stack trace and returns null.
 */
package com.dev.biorower.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketConnection implements Connection {
    protected Socket socket;

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public OutputStream outputStream() {
        OutputStream output = null;
        try {
            output = socket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    @Override
    public InputStream inputStream() {
        InputStream input = null;
        try {
            input = socket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean connect() {
        // There is nothing to connect, because the socket is supplied already made.
        return true;
    }
}
