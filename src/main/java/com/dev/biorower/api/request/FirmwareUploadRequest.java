/*
 * POSTs a firmware image, its device type and its version to the server as one JSON object.
 * writeBody writes the numbers bare, versionText between quotes and the image as a single base64
 * string. A 200 reply sets priority 1; any other code leaves priority unchanged here.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.util.Base64;

import com.dev.biorower.R;
import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class FirmwareUploadRequest extends HttpRequest {
    protected int deviceType;
    protected int version;
    protected String versionText;
    protected byte[] firmwareData;

    public FirmwareUploadRequest(Context context, int deviceType, int version, String versionText, byte[] firmwareData) {
        super(context);

        query = "api/v1/firmware_update";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        progressMessage = context.getResources().getString(R.string.UploadingDots);
        this.deviceType = deviceType;
        this.version = version;
        this.versionText = versionText;
        this.firmwareData = firmwareData;

    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            // Example: deviceType 60, version 5, text "1.5" and bytes {1,2,3} give
            // {"deviceTypeID":60,"version":5,"versionText":"1.5","data":"AQID"}.
            writer.append("{\"deviceTypeID\":").append(String.valueOf(deviceType));
            writer.append(",\"version\":").append(String.valueOf(version));
            writer.append(",\"versionText\":\"").append(versionText).append("\"");
            // NO_WRAP keeps the base64 on one line; JSON forbids raw line breaks inside a string
            // value.
            writer.append(",\"data\":\"").append(Base64.encodeToString(firmwareData, 0, firmwareData.length, Base64.NO_WRAP)).append("\"");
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
            priority = 1;
        }
    }
}
