/*
 * Uploads or removes the user's avatar as multipart form data. writeBody always sends the account
 * field. With a file it adds its name and bytes; without one it sends remove=true instead. It
 * always closes with the trailer. Priority follows the base class: 1 on 200, otherwise 2.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.app.UserAccount;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class UserPicSetRequest extends MultipartRequest {
    public File avatarFile = null;
    public UserAccount user = null;

    public UserPicSetRequest(Context context, UserAccount user, File avatarFile) {
        super(context);

        query = "api/v1/user_pic_set";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.user = user;
        this.avatarFile = avatarFile;
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        // Exceptions, including file read errors from writeFilePart, are printed and swallowed;
        // closing the writer in finally also closes the connection stream.
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            writeFormField(writer, "account", user.getIdentifier());
            // Part order is fixed: account first, then filename and file, or remove.
            if (avatarFile != null) {
                writeFormField(writer, "filename", avatarFile.getName());
                writeFilePart(writer, stream, "file", avatarFile);
            } else {
                writeFormField(writer, "remove", "true");
            }
            writeTrailer(writer);
            writer.flush();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            writer.close();
        }
    }

}
