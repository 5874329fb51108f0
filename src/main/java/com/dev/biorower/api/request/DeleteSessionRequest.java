/*
 * POSTs an account name and session id to the delete endpoint and marks priority 1 on a 200 reply.
 * The one-argument constructor sets only endpoint and headers. The three-argument one also fills
 * account and id, which writeBody needs.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class DeleteSessionRequest extends HttpRequest {
    public long id;
    public String account;

    public DeleteSessionRequest(Context context) {
        super(context);

        query = "api/v1/delete_session";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
    }

    public DeleteSessionRequest(Context context, String account, long id) {
        this(context);

        this.account = account;
        this.id = id;
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            // Example: account "abc" with id 42 writes {"account":"abc","id":42}; account goes
            // between the quotes exactly as given.
            writer.append("{\"account\":\"").append(account);
            writer.append("\",\"id\":").append(String.valueOf(id)).append("}");
            writer.flush();
        } catch(Exception e) {
        } finally {
            writer.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Other status codes leave priority as it was.
            priority = 1;
        }
    }

}
