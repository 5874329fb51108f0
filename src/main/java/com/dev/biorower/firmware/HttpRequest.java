/*
 * Describes one HTTP request: its target, method, body and headers, the response once read, and
 * the messages shown while it runs. It also carries a small state machine shared by the thread
 * that sends it and the thread that times it. State values from STATE_SENT up are final: setState
 * refuses to leave them, so the first of SENT, TIMEDOUT or ERROR to be set stays. transition()
 * changes the state and then notifies the registered Canceller.
 */
package com.dev.biorower.firmware;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequest {
    public static final int STATE_INIT = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_SENT = 3;
    public static final int STATE_TIMEDOUT = 4;
    public static final int STATE_ERROR = 5;

    /**
     * notifyListener calls this; PendingRequest implements it to wake its timeout thread.
     */
    public interface Canceller {
        public void cancel();
    }

    public int priority;
    public String scheme;
    public String host;
    public int port;
    public String path;
    public String query;
    public String fullUrl;

    public String method;
    public String contentType;
    public ArrayList<Header> headers;
    public byte[] body;

    public int responseCode;
    public String responseBody;
    public Map<String,List<String>> responseHeaders;

    public String progressTitle;
    public String progressMessage;
    public String cancelMessage;
    public String timeoutMessage;
    public String errorMessage;
    public int progressTimeout;
    public int progressDelay;

    public Canceller cancelListener;

    /**
     * Written only in the constructor and through the synchronized setState.
     */
    protected int state;

    public int getState() {
        return state;
    }

    public class Header {
        public String name, value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public boolean prepare() {
        buildFullUrl();
        return true;
    }

    /**
     * Always true here, so HttpClient opens an output stream and sends the content type and
     * headers for every base request, GET included.
     */
    public boolean hasBody() {
        return true;
    }

    /**
     * Writes the whole body and closes the stream passed in; a null body throws inside the try,
     * the exception is swallowed, and nothing is written.
     */
    public void writeBody(OutputStream stream) throws IOException {
        BufferedOutputStream output = new BufferedOutputStream(stream);

        try {
            output.write(body, 0, body.length);
            output.flush();
        } catch (Exception e) {} finally {
            output.close();
        }
    }

    /**
     * readLine drops line terminators, so a body "a\nb" is stored as "ab"; bytes are decoded with
     * the platform default charset.
     */
    public void readResponse(InputStream stream) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder data = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null)
            data.append(line);

        responseBody = data.toString();

        reader.close();
        streamReader.close();
    }

    /**
     * HttpClient keeps the response headers only when this returns true; responseCode is already
     * set when it is called.
     */
    public boolean shouldRetry() {
        return false;
    }

    public HttpRequest(Context context)
    {
        this(context, "http", "", 80, "", "", "GET", "text/plain", null, null);
    }

    public HttpRequest(Context context, String scheme, String host, int port, String path, String query, String method, String contentType, byte[] body, HttpCookie[] cookies)
    {
        // responseCode stays -1 and responseBody empty until a response is read; the progress
        // title and the progress message start from the same string resource.
        state = STATE_INIT;
        priority = 0;
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
        fullUrl = null;
        this.method = method;
        this.contentType = contentType;
        headers = new ArrayList<Header>();
        this.body = body;
        responseCode = -1;
        responseHeaders = null;
        responseBody = "";

        Resources resources = context.getResources();
        progressTitle = resources.getString(R.string.BigProgress);
        progressMessage = resources.getString(R.string.BigProgress);
        cancelMessage = "";
        timeoutMessage = resources.getString(R.string.MsgServerTimeout);
        errorMessage = resources.getString(R.string.MsgServerError);

        progressTimeout = 0;
        progressDelay = 0;

        cancelListener = null;
    }

    public void buildFullUrl()
    {
        // Called by prepare(), so fields changed after prepare() have no effect on the URL that is
        // sent.
        fullUrl = UrlBuilder.buildUrl(scheme, host, port, path, query);
    }

    public void onRequestSent()
    {
        // nothing to do
    }

    public synchronized void notifyListener() {
        if (cancelListener != null)
            cancelListener.cancel();
    }

    /**
     * Accepts any different state while below STATE_SENT, even a lower one, and refuses all
     * changes once SENT, TIMEDOUT or ERROR is set. Example: the waiter sets 4 (TIMEDOUT), then the
     * worker's setState(3) fails because 4 is not below 3.
     */
    public synchronized boolean setState(int newState) {
        if (state != newState && state < STATE_SENT) {
            state = newState;
            return true;
        }

        return false;
    }

    /**
     * The listener is notified only when the state actually changed, under the same lock as the
     * change.
     */
    public synchronized boolean transition(int newState) {
        if (setState(newState)) {
            notifyListener();
            return true;
        }

        return false;
    }
}
