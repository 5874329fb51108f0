/*
 * Fetches the firmware image for one device type and saves the decoded bytes to outputFile. The
 * constructor chooses the deviceTypeID sent in the body from type, and writeBody sends only that
 * id. On a 200 reply the base64 "data" field is decoded and written through
 * ParseUtils.writeFileBytes. Priority becomes 1 after a successful write, 10 after a failed write,
 * and 2 when the reply doesn't parse.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.util.Base64;

import com.dev.biorower.R;
import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirmwareDownloadRequest extends HttpRequest {
    /**
     * Kept so onRequestSent can pass it to writeFileBytes after the reply arrives.
     */
    public Context context;
    public int deviceType;
    public File outputFile;

    public FirmwareDownloadRequest(Context context, int deviceTypeId, int type, File outputFile) {
        super(context);
        this.context = context;

        query = "api/v1/firmware_get";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        progressMessage = context.getResources().getString(R.string.DownloadingDots);
        // Only type 1 uses the caller's id; type 3 always sends 61 and type 4 sends 62, whatever
        // deviceTypeId is, and any other type, e.g. 2, sends 60.
        switch (type) {
            case 1:
                this.deviceType = deviceTypeId;
                break;
            case 3:
                deviceType = 61;
                break;
            case 4:
                deviceType = 62;
                break;
            default:
                deviceType = 60;
                break;
        }
        this.outputFile = outputFile;

    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            // Example: deviceType 60 gives the body {"deviceTypeID":60}.
            writer.append("{\"deviceTypeID\":").append(String.valueOf(deviceType));
            writer.append("}");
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
            try {
                JSONObject jo = (JSONObject) new JSONTokener(responseBody).nextValue();
                // version and versionText must be present, since getInt and getString throw and
                // lead to priority 2, although only data is used afterwards.
                int version = jo.getInt("version");
                String versionText = jo.getString("versionText");
                String dataText = jo.getString("data");
                // DEFAULT flags decode standard base64 and accept line breaks inside the text.
                byte[] bytes = Base64.decode(dataText, Base64.DEFAULT);
                boolean success = ParseUtils.writeFileBytes(context, outputFile, bytes);
                if (success) {
                    priority = 1;
                } else {
                    priority = 10;
                }
            } catch (JSONException e) {
                priority = 2;
            }
        }
    }

}
