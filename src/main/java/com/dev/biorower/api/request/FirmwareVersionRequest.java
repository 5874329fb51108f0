/*
 * Asks the server which firmware version is current for a device type, mapping type to the sent id
 * the same way the download request does, and stores the reply's version number and text. version
 * -1 with empty text means no reply has been parsed. On a 200 reply both are set and priority
 * becomes 1, or 2 when either key is missing.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirmwareVersionRequest extends HttpRequest {
    public int version;
    public String versionText;
    protected int deviceType;

    public FirmwareVersionRequest(Context context, int deviceTypeId, int type) {
        super(context);

        query = "api/v1/firmware_get_version";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        progressMessage = context.getResources().getString(R.string.CheckingDots);
        switch (type) {
            case 1:
                deviceType = deviceTypeId;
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
        // -1 marks "not read", and it survives any non-200 reply or a parse failure before the
        // version key.
        version = -1;
        versionText = "";
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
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
                // If "version" parses but "versionText" is missing, version is already overwritten
                // while priority still ends at 2.
                version = jo.getInt("version");
                versionText = jo.getString("versionText");
                priority = 1;
            } catch (JSONException e) {
                priority = 2;
            }
        }
    }

}
