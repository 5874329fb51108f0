/*
 * Sends HTTP requests one at a time on a single background thread and logs each request, status
 * and response body to files in the app's external Downloads folder. send() fills in the client's
 * scheme, host, port and path when the request has no host, then prepares the request. If a
 * network is connected, it wraps the request in a PendingRequest whose own thread enforces the
 * overall timeout, and queues it. The worker thread and that timeout thread share the request's
 * synchronized state. Whichever of them first sets SENT, TIMEDOUT or ERROR decides the outcome,
 * and the other's later change is refused.
 */
package com.dev.biorower.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.PausableThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpClient {
    /**
     * Defaults copied into any request sent without a host; changing them affects only requests
     * sent afterwards.
     */
    protected String scheme;
    protected String host;
    protected int port;
    protected String path;

    protected Context context;
    protected ConnectivityManager connectivityManager;
    /**
     * Created and started in the constructor; every request from this client runs on this one
     * thread, in queue order.
     */
    protected RequestThread requestThread;

    /**
     * Hook called on the waiter thread when a request's progress delay passes while it is still
     * queued, or once it is sending and has a progress message; empty here.
     */
    public void onTimedOut(PendingRequest pendingRequest) {}

    /**
     * Hook called whenever the request's listener is notified, which is on every successful
     * transition() and after a request is sent; it runs on whichever thread changed the state.
     */
    public void onCancelled(PendingRequest pendingRequest) {}

    protected class RequestThread extends PausableThread {
        protected ArrayBlockingQueue<PendingRequest> requestQueue;

        public RequestThread() {
            super();
            // At most 256 requests wait here; put() in enqueue blocks the calling thread while the
            // queue is full.
            requestQueue = new ArrayBlockingQueue<PendingRequest>(256);
            start();
        }

        public void enqueue(PendingRequest pendingRequest) {
            try {
                requestQueue.put(pendingRequest);
            } catch (Exception e) {}
        }

        @Override
        public void work() {
            while (running) {
                PendingRequest pendingRequest = null;
                try {
                    // The 10 s poll limit lets the loop re-check running even when nothing is
                    // queued; a null result just starts the next pass.
                    pendingRequest = requestQueue.poll(10000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {}

                // Only PREPARED requests are sent, so one already moved to TIMEDOUT by its waiter
                // while it sat in the queue is dropped without any network call.
                if (running && pendingRequest != null && pendingRequest.request.getState() == HttpRequest.STATE_PREPARED) {
                    // isConnected() is true only while an active network is connected.
                    if (HttpClient.this.isConnected()) {
                        // Breaking out of this label skips the remaining steps but still runs the
                        // finally block that disconnects.
                        abort:
                        {
                            // transition() also notifies the pending request, waking its waiter so
                            // it sees SENDING and can fire the progress hook.
                            pendingRequest.request.transition(HttpRequest.STATE_SENDING);

                            try {
                                URL url = new URL(pendingRequest.request.fullUrl);
                                pendingRequest.connection = (HttpURLConnection) url.openConnection();

                                // The waiter may have timed the request out while the connection
                                // was being opened, so the state is checked again before anything
                                // is sent.
                                if (!running || pendingRequest.request.getState() != HttpRequest.STATE_SENDING)
                                    break abort;

                                pendingRequest.connection.setRequestMethod(pendingRequest.request.method);
                                // These limits apply to each connect and each read separately; the
                                // request's total time is limited by the pending request's waiter.
                                pendingRequest.connection.setConnectTimeout(pendingRequest.connectTimeout);
                                pendingRequest.connection.setReadTimeout(pendingRequest.readTimeout);

                                // Content type and custom headers are set only for requests that
                                // report a body; the base HttpRequest always does.
                                if (pendingRequest.request.hasBody()) {
                                    pendingRequest.connection.setDoOutput(true);
                                    pendingRequest.connection.setRequestProperty("Content-Type", pendingRequest.request.contentType);

                                    for (HttpRequest.Header header : pendingRequest.request.headers)
                                        pendingRequest.connection.setRequestProperty(header.name, header.value);

                                    // Requesting the output stream opens the connection, so
                                    // connect timeouts can be thrown from here.
                                    OutputStream output = pendingRequest.connection.getOutputStream();

                                    try {
                                        if (running && pendingRequest.request.getState() == HttpRequest.STATE_SENDING)
                                            pendingRequest.request.writeBody(output);
                                    } catch (Exception e) {
                                        throw e;
                                    } finally {
                                        output.flush();
                                        output.close();
                                    }
                                }

                                // Logged after the body has been written and before the response
                                // is read, stamped with the current time.
                                logRequest(pendingRequest.request, new GregorianCalendar());
                                // Blocks until the status line arrives, and sends the request
                                // first if it has not gone out yet.
                                pendingRequest.request.responseCode = pendingRequest.connection.getResponseCode();
                                // responseCode is set before this call, so a request can base its
                                // retry decision on it; headers are kept only when it asks for a
                                // retry.
                                if (pendingRequest.request.shouldRetry()) {
                                    pendingRequest.request.responseHeaders = pendingRequest.connection.getHeaderFields();
                                }

                                if (!running || pendingRequest.request.getState() != HttpRequest.STATE_SENDING)
                                    break abort;

                                InputStream input;

                                // HttpURLConnection throws from getInputStream for error statuses
                                // such as 404, so the error stream is read instead; that can be
                                // null when the server sent no body, and then nothing is read.
                                try {
                                    input = pendingRequest.connection.getInputStream();
                                } catch (IOException e) {
                                    input = pendingRequest.connection.getErrorStream();
                                }

                                if (input != null) {
                                    try {
                                        if (running && pendingRequest.request.getState() == HttpRequest.STATE_SENDING)
                                            pendingRequest.request.readResponse(input);
                                    } catch (Exception e) {
                                        throw e;
                                    } finally {
                                        input.close();
                                    }
                                }

                                // setState is used rather than transition: it returns false if the
                                // waiter already set TIMEDOUT, and then nothing is logged or
                                // reported. On success the listener has to be notified explicitly.
                                if (pendingRequest.request.setState(HttpRequest.STATE_SENT)) {
                                    logResponseStatus(pendingRequest.request, new GregorianCalendar());
                                    logResponseBody(pendingRequest.request);
                                    pendingRequest.request.onRequestSent();
                                    pendingRequest.request.notifyListener();
                                }

                                break abort;
                            } catch (SocketTimeoutException e) {
                                pendingRequest.request.transition(HttpRequest.STATE_TIMEDOUT);
                                logResponseStatus(pendingRequest.request, new GregorianCalendar());
                            } catch (Exception e) {
                                pendingRequest.request.transition(HttpRequest.STATE_ERROR);
                                logResponseStatus(pendingRequest.request, new GregorianCalendar());
                            } finally {
                                // Runs on every exit, including break abort, so the waiter never
                                // finds a stale connection to disconnect.
                                if (pendingRequest.connection != null) {
                                    pendingRequest.connection.disconnect();
                                    pendingRequest.connection = null;
                                }
                            }
                        }
                    } else {
                        // With no active network nothing is sent: the client's halt() hook runs
                        // and the request stays PREPARED until its waiter, if it has a total
                        // timeout, moves it to TIMEDOUT.
                        HttpClient.this.halt();
                    }
                }
            }
        }

        @Override
        public void halt() {
            super.halt();
            enqueue(null);
        }
    }

    public HttpClient(Context context) {
        this.context = context;
        scheme = "";
        host = "";
        port = 0;
        path = "";
        requestThread = new RequestThread();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public PendingRequest send(HttpRequest request) {
        // Defaults to a 12 s total timeout and a 2 s delay before the progress hook.
        return send(request, 12000, 2000);
    }

    public PendingRequest send(HttpRequest request, int timeout) {
        // The progress delay is capped at 2 s: a timeout of 1500 gives 1500, and 5000 gives 2000.
        return send(request, timeout, (timeout < 2000 ? timeout : 2000));
    }

    public PendingRequest send(HttpRequest request, int timeout, int progressDelay) {
        if (TextUtils.isEmpty(request.host)) {
            // The request's own path, if any, is taken relative to the client's path.
            request.scheme = scheme;
            request.host = host;
            request.port = port;
            // Example: client path "api" with request path "v1/x" gives "api/v1/x"; an empty
            // request path gives "api"; an empty client path keeps "v1/x".
            request.path = TextUtils.isEmpty(request.path) ? path : (TextUtils.isEmpty(path) ? request.path : path + "/" + request.path);
        }

        // prepare() builds fullUrl; if it returns false, null is returned and nothing is queued.
        if (request.prepare()) {
            if (isConnected()) {
                PendingRequest pendingRequest = new PendingRequest(request, timeout, progressDelay) {
                    @Override
                    public void cancel() {
                        super.cancel();
                        onCancelled(this);
                    }

                    @Override
                    public void onTimeout() {
                        super.onTimeout();
                        onTimedOut(this);
                    }
                };

                // start() has to come before enqueue: it sets the PREPARED state the worker
                // requires and starts the clock, so time spent in the queue counts toward the
                // total timeout.
                pendingRequest.start();
                requestThread.enqueue(pendingRequest);
                return pendingRequest;
            } else {
                halt();
            }
        }

        // Null means the request either failed to prepare or found no connected network.
        return null;
    }

    public String getHost() {
        return this.host;
    }

    public String buildUrl(String query) {
        // Builds from the client's own fields; the query is joined as a further path segment by
        // UrlBuilder.
        return UrlBuilder.buildUrl(scheme, host, port, path, query);
    }

    public void logRequest(HttpRequest request, GregorianCalendar when) {
        // Each log call opens the file again and closes it in finally; write failures are
        // swallowed so logging cannot change a request's outcome.
        PrintStream output = UrlBuilder.openLogFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UrlBuilder.LOGFILE_REQUEST);

        try {
            output.append(AppUtils.DateFormats.dateFormat.format(when.getTime()));
            output.append("\n\n" + request.fullUrl);

            output.append("\nMethod: ");
            output.append(request.method);
            output.append("\n\nContent-Type: ");
            output.append(request.contentType);

            for (HttpRequest.Header header : request.headers)
                output.append("\n" + header.name + ": " + header.value);

            if (request.hasBody()) {
                output.append("\n\n");
                // writeBody closes the stream it is given, which here is the log stream.
                request.writeBody(output);
            }
        } catch (Exception e) {} finally {
            if (output != null)
                output.close();
        }
    }

    public void logResponseStatus(HttpRequest request, GregorianCalendar when) {
        PrintStream output = UrlBuilder.openLogFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UrlBuilder.LOGFILE_RESPONSE_STATUS);

        try {
            // Only SENT, TIMEDOUT and ERROR add a status line after the timestamp; any other state
            // logs the timestamp alone.
            output.append(AppUtils.DateFormats.dateFormat.format(when.getTime()) + "\n");

            switch (request.getState()) {
            case HttpRequest.STATE_SENT:
                output.append("Status code: " + String.valueOf(request.responseCode));
                break;

            case HttpRequest.STATE_TIMEDOUT:
                output.append("Timeout");
                break;

            case HttpRequest.STATE_ERROR:
                output.append("Error");
                break;
            }
        } catch (Exception e) {} finally {
            if (output != null)
                output.close();
        }
    }

    public void logResponseBody(HttpRequest request) {
        PrintStream output = UrlBuilder.openLogFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UrlBuilder.LOGFILE_RESPONSE);

        try {
            // Holds the text read by readResponse, or the empty string set in the request's
            // constructor if no body was read.
            output.append(request.responseBody);
        } catch (Exception e) {} finally {
            if (output != null)
                output.close();
        }
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isConnected() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

    public void halt() {
    }
}
