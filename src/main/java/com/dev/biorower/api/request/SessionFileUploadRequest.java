/*
 * Uploads one workout session to the sessions_upload endpoint with a gzip-encoded JSON body. If
 * the prepared file exists, its bytes are sent as they are. Otherwise the session itself is
 * serialized and compressed while it is written. The single session id in the reply is written
 * back into the session, so callers read session.sessionId once the request completes.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.workout.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionFileUploadRequest extends HttpRequest {
    public File    file;
    public Session session;
    public File extraFile;
    public SessionFileUploadRequest(Context context, File file, Session session,File extraFile) {
        super(context);

        this.path = "api/v1/sessions_upload";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        // This header is sent on both body paths, so the file must already hold gzip data for the
        // server to read it.
        this.headers.add(new Header("Content-Encoding", "gzip"));

        this.progressTitle = "";
        this.progressMessage = "";

        this.file = file;
        this.session = session;
        this.extraFile = extraFile;
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            if (!file.exists()) {
                // Nothing was streamed to the file: the session is sent whole, gzipped, in the
                // form the stream has ({"account":..,"sessions":[..]}).
                final PrintStream zs = new PrintStream(new GZIPOutputStream(ps), true, "UTF-8");
                // Because zs wraps ps, closing zs writes the gzip trailer and closes ps and os as
                // well. The later close in finally then has no further effect.
                zs.append("{\"account\":\"").append(session.account.status.getBiorowerIdentifier()).append("\",\"sessions\":[");
                session.writeJsonWithSplitsFile(zs, null);
                zs.append("]}");
                zs.close();
                // The finally block still runs after this return.
                return;
            }
            // The file is streamed unchanged; the request declares it as gzip-encoded
            final InputStream fIs = new FileInputStream(file);
            final byte[] buff = new byte[4096];
            int r;
            // read returns -1 at end of file, which stops the loop.
            while((r = fIs.read(buff)) > 0){
                ps.write(buff, 0, r);
            }
            fIs.close();
        }
        catch (Exception e) {
            // Errors are printed and not rethrown, so control still reaches the close below.
            e.printStackTrace();
        }
        finally {

            ps.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if(responseCode == 200){
            try {
                final JSONObject jObject = (JSONObject) new JSONTokener(responseBody).nextValue();
                if(jObject != null) {
                    final JSONArray jIds = jObject.getJSONArray("sessionIds");
                    // The id is taken only when exactly one comes back. Zero or several ids leave
                    // session.sessionId unchanged.
                    if (jIds != null && jIds.length() == 1) {
                        session.sessionId = jIds.getInt(0);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
