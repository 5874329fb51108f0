/*
 * Static helpers that build a URL string from its parts and open one of three log files by index.
 */
package com.dev.biorower.firmware;

import android.text.TextUtils;

import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.PrintStream;

public class UrlBuilder {
    public static final int LOGFILE_REQUEST = 1;
    public static final int LOGFILE_RESPONSE_STATUS = 2;
    public static final int LOGFILE_RESPONSE = 3;

    /**
     * Any index other than the three constants falls back to the response log file.
     */
    public static PrintStream openLogFile(File directory, int index) {
        String name;

        switch (index) {
        case LOGFILE_REQUEST:
            name = "server_request.txt";
            break;

        case LOGFILE_RESPONSE_STATUS:
            name = "server_response_status.txt";
            break;

        case LOGFILE_RESPONSE:
            name = "server_response.txt";
            break;

        default:
            name = "server_response.txt";
            break;
        }

        return ParseUtils.createUtf8PrintStream(directory, name);
    }

    public static String buildUrl(String scheme, String host, int port, String path, String query) {
        StringBuilder builder = new StringBuilder();

        builder.append(scheme);
        builder.append("://");
        builder.append(host);

        if (!(scheme.equals("http") && port == 80)) {
            builder.append(":");
            builder.append(port);
        }

        if (!TextUtils.isEmpty(path)) {
            builder.append("/");
            builder.append(path);
        }

        if (!TextUtils.isEmpty(query)) {
            builder.append("/");
            builder.append(query);
        }

        return builder.toString();
    }
}
