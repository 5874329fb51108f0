/*
 * Splits a server address typed as text into scheme, host, port and path, and puts such parts back
 * together in a short form. The constructor only normalises url and sets defaults, so parse() must
 * run before the fields describe that url. toUrl() rebuilds text from the fields through
 * compose().
 */
package com.dev.biorower.firmware;

import android.text.TextUtils;

import com.dev.biorower.app.AppUtils;

public class UrlParts {
    public String url;
    public String scheme; // http or https
    public String host;
    public int port;
    public String path;

    public UrlParts(String url) {
        // Trims and removes one trailing slash: " host/api/ " becomes "host/api".
        this.url = url.trim();

        if (this.url.endsWith("/"))
            this.url = this.url.substring(0, this.url.length() - 1);

        scheme = AppUtils.ServerConfig.httpScheme;
        host = "";
        port = 80;
        path = "";
    }

    public static String compose(String scheme, String domain, int port, String path) {
        // A scheme prefix is added only when the scheme is non-empty and not the default http
        // scheme; port 0 or 80 is left out; a path is added after "/".
        if (!(TextUtils.isEmpty(scheme) || scheme.equals(AppUtils.ServerConfig.httpScheme)))
            domain = scheme + "://" + domain;

        if (port != 0 && port != 80)
            domain += ":" + String.valueOf(port);

        if (!TextUtils.isEmpty(path))
            domain += ("/" + path);

        return domain;
    }

    public String toUrl() {
        return compose(scheme, host, port, path);
    }

    public boolean parse() {
        scheme = AppUtils.ServerConfig.httpScheme;
        int offset;
        boolean success = false;

        host = url;

        if (host.startsWith("https://")) {
            scheme = AppUtils.ServerConfig.httpsScheme;
            host = url.substring(8);
        } else if (host.startsWith("http://")) {
            scheme = AppUtils.ServerConfig.httpScheme;
            host = url.substring(7);
        }

        offset = host.indexOf('/');
        int p = host.indexOf(':');

        // a colon after the first slash belongs to the path, not the port
        if (offset != -1 && p > offset)
            p = -1;

        if (p != -1) {
            // A leading colon such as ":8080" leaves no host, so parsing fails.
            if (p == 0)
                return false;

            String sport = (offset != -1) ? host.substring(p + 1, offset) : host.substring(p + 1);

            try {
                // Non-numeric or empty port text such as "host:x/a" fails here; then false is
                // returned and host still holds the text after the scheme.
                port = Integer.parseInt(sport);
                success = true;
            } catch (Exception e) {}

            if (success) {
                if (offset != -1)
                    path = host.substring(offset + 1);

                host = host.substring(0, p);
            }
        } else {
            // Without a colon or a slash, host is the whole remaining text and the path and port
            // keep their earlier values.
            if (offset != -1) {
                path = host.substring(offset + 1);
                host = host.substring(0, offset);
            }

            success = true;
        }

        return success;
    }
}
