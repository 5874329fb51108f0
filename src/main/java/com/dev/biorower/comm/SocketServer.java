/*
 * Accepts TCP clients on a port and passes each accepted socket to a ClientHandler. start()
 * creates an unbound ServerSocket and a PausableThread that binds it to the port and loops on
 * accept(). stop() closes that socket so accept() fails, then stops the thread and clears both
 * fields. setPort() restarts the server only if it was running.
 */
package com.dev.biorower.comm;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.PausableThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer {
    /**
     * Read when the accept thread binds, so a new value takes effect at the next start().
     */
    int port;
    PausableThread acceptThread;
    ServerSocket serverSocket;
    ClientHandler clientHandler;

    public SocketServer(BiorowerApp app, int port, ClientHandler clientHandler) {
        this.port = port;
        this.clientHandler = clientHandler;
        this.acceptThread = null;
        this.serverSocket = null;
    }

    public void setPort(int port) {
        boolean wasRunning = this.isRunning();
        if (wasRunning) stop();
        this.port = port;
        if (wasRunning) start();
    }

    public boolean isRunning() {
        return (acceptThread != null) && (acceptThread.running);
    }

    public void start() {
        // The socket exists before the thread starts, so stop() can always close it.
        try {
            serverSocket = new ServerSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
        acceptThread = new PausableThread() {
            @Override
            public void work() {
                // Listen on the port and hand every accepted socket to the client handler.
                try {
                    // Binding happens on the accept thread; a failure such as a port already in
                    // use lands in the outer catch, and the socket is then closed.
                    serverSocket.bind(new InetSocketAddress(port));
                    while (this.running) {
                        Socket s = null;
                        try {
                            s = serverSocket.accept();
                        } catch (IOException e) {
                            // accept() fails once the server socket has been closed.
                            e.printStackTrace();
                            // Leaves the loop, and the server socket is closed after it.
                            break;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            // Call accept() again;
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Call accept() again;
                            continue;
                        }
                        // The handler runs on the accept thread, so the next accept() waits until
                        // it returns; its exceptions are swallowed so accepting goes on.
                        try {
                            if (clientHandler != null)
                                clientHandler.handleSocket(s);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // stop() may already have closed and cleared the socket; this covers the thread
                // ending on its own.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                    }
                    serverSocket = null;
                }
            }
        };
        acceptThread.start();
    }

    // Stops accepting TCP connections.
    public void stop() {
        if (acceptThread != null) {
            // Closing the server socket makes accept() fail so the thread ends.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                }
            }

            acceptThread.stopAndWait();
            acceptThread = null;
            serverSocket = null;
        }
    }

    /**
     * The server never closes accepted sockets; the handler gets each one as it is.
     */
    public interface ClientHandler {
        void handleSocket(Socket s);
    }
}
