/*
 * Base for POST requests sent as multipart/form-data. Subclasses build the body by calling
 * writeFormField and writeFilePart once per part and writeTrailer last. The boundary is fixed per
 * instance at construction and used in both the Content-Type header and every part delimiter, so
 * the two always agree. A 200 reply sets priority 1 and every other code sets 2.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class MultipartRequest extends HttpRequest {
    /**
     * Example: built at millisecond 1000, the boundary is ===1000===, each part opens with
     * --===1000=== and the body ends with --===1000===--.
     */
    protected final String boundary = "===" + System.currentTimeMillis() + "===";
    protected String charset = "UTF-8";

    public MultipartRequest(Context context) {
        super(context);
        method = "POST";
        contentType = "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        priority = (responseCode == HttpURLConnection.HTTP_OK) ? 1 : 2;
    }

    public void writeTrailer(PrintStream writer) {
        writer.append("--").append(boundary).append("--").append("\r\n");//post end of boundary
    }

    /**
     * Part headers go through writer and the file bytes straight to stream, so both must wrap the
     * same stream. writer is flushed before the raw copy so the headers land ahead of the data.
     */
    public void writeFilePart(PrintStream writer, OutputStream stream,  String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append("\r\n");
        // The part's content type is guessed from the file name's extension.
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");//empty line between part headers and part data
        writer.flush();

        FileInputStream source = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int len;
        // Copies in chunks of up to 4096 bytes until read returns -1 at end of file.
        while ((len = source.read(buffer)) != -1) {
            stream.write(buffer, 0, len);
        }
        stream.flush();
        source.close();

        // CRLF after the data ends the part before the next delimiter.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * fieldValue is written raw, followed by CRLF, as the whole part body.
     */
    public void writeFormField(PrintStream writer, String fieldName, String fieldValue) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=").append(charset).append("\r\n");
        writer.append("\r\n");
        writer.append(fieldValue).append("\r\n");
        writer.flush();
    }
}
