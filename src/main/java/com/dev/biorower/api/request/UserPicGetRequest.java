/*
 * Downloads the user's profile picture and records where it is stored in user.avatarUri.
 * readResponse consumes the reply stream itself and sets priority from the outcome. On 200 it
 * needs a Content-Location header whose last segment becomes the file extension; it saves the body
 * in the app's external Downloads directory and asks ParseUtils to scan the file as media. On 204
 * it clears the avatar. Only those two paths set priority 1; everything else, including a missing
 * header or any exception while saving, gives 2.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class UserPicGetRequest extends HttpRequest {
    public Context context = null;
    public UserAccount user = null;

    public UserPicGetRequest(Context context, UserAccount user) {
        super(context);
        this.context = context;

        query = "api/v1/user_pic_get";
        method = "GET";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.user = user;
    }

    @Override
    public void readResponse(InputStream stream) {
        // Each early break below leaves success false, so the request ends with priority 2.
        boolean success = false;
        switch(responseCode) {
            default: {
                break;
            }
            case HttpURLConnection.HTTP_OK: {
                success = false;
                FileOutputStream fileOs = null;
                try {
                    // Without a Content-Location header the 200 body is never read and no file is
                    // written.
                    if(responseHeaders != null && responseHeaders.containsKey("Content-Location")) {
                        List<String> locList = responseHeaders.get("Content-Location");
                        // A break inside the try leaves the whole switch, not just this if.
                        if (locList.size() <= 0)
                            break;
                        String loc = locList.get(0);
                        if (TextUtils.isEmpty(loc))
                            break;
                        // The last segment is used as the extension, e.g. jpg names the file
                        // user_pic.jpg.
                        String lastSeg = ParseUtils.lastSegment(loc);
                        if (TextUtils.isEmpty(lastSeg))
                            break;

                        // Same name on every download, so a later picture with the same extension
                        // overwrites the earlier one.
                        File picFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "user_pic." + lastSeg);
                        fileOs = new FileOutputStream(picFile);
                        byte[] buffer = new byte[4096];
                        int len;
                        // Copying stops when read returns 0 or -1.
                        while ((len = stream.read(buffer)) > 0) {
                            fileOs.write(buffer, 0, len);
                        }
                        fileOs.flush();
                        fileOs.close();

                        // avatarUri is set only after the file is fully written and closed.
                        user.avatarUri = Uri.fromFile(picFile);

                        ParseUtils.scanMediaFile(context, picFile);

                        success = true;
                    }
                } catch (Exception e) {}
                break;
            }
            case HttpURLConnection.HTTP_NO_CONTENT: {
                // A 204 reply clears avatarUri and still counts as success.
                user.avatarUri = null;

                success = true;
                break;
            }
        }

        if (success) {
            priority = 1;
        } else {
            priority = 2;
        }
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            // The body carries only the account identifier.
            writer.append("{\"account\":\"").append(user.getIdentifier()).append("\"");
            writer.append("}");
            writer.flush();
        } catch(Exception e) {
        } finally {
            writer.close();
        }
    }

    @Override
    public boolean shouldRetry() {
        // Returns true whatever the outcome.
        return true;
    }

}
