/*
 * Builds a multipart/form-data POST. The constructor sets every header and then opens the output
 * stream, which connects, so all headers must be passed in up front. Each addField writes one text
 * part framed by a boundary derived from the current time.
 */
package com.dev.biorower.util.http;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class MultipartRequest {
	protected final String boundary;
	protected String charset;
	protected HttpURLConnection connection;
	protected OutputStream output;
	protected PrintWriter writer;

	public MultipartRequest(String url, ArrayList<Pair<String, String>> headers, String charset) throws IOException {
		this.charset = charset;
		this.boundary = "===" + System.currentTimeMillis() + "===";
		URL uri = new URL(url);
		connection = (HttpURLConnection) uri.openConnection();
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if(headers != null) {
			Iterator<Pair<String, String>> it = headers.iterator();
			while(it.hasNext()) {
				Pair<String, String> pair = it.next();
				connection.setRequestProperty(pair.first, pair.second);
			}
		}
		output = connection.getOutputStream();
		// Autoflush fires only on println, printf and format, so the append-based writers flush
		// explicitly.
		writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
	}

	public void addField(String key, String value) {
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n");
		// Declares the same charset that the writer encodes with.
		writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
		writer.append("\r\n");
		// The trailing CRLF ends the part body before the next boundary line.
		writer.append(value).append("\r\n");
		writer.flush();
	}
}
