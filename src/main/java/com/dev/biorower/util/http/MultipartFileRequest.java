/*
 * Adds binary file parts to the multipart upload, streamed by a caller-supplied ContentWriter
 * straight into the connection's output stream. File parts may follow addField calls; execute then
 * writes the closing boundary and reads the response.
 */
package com.dev.biorower.util.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

public class MultipartFileRequest extends MultipartRequest {
	public interface ContentWriter {
		public void writeTo(OutputStream out) throws IOException;
	}

	public MultipartFileRequest(String url, ArrayList<Pair<String, String>> headers, String charset) throws IOException {
		super(url, headers, charset);
	}

	public Pair<Integer, String> execute() throws IOException {
		writer.flush();
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		int status = connection.getResponseCode();
		// getInputStream throws IOException for statuses of 400 and up, so only those below return
		// a body.
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while((line = reader.readLine()) != null) {
			sb.append(line);
		}
		String response = sb.toString();
		reader.close();
		connection.disconnect();
		return new Pair<Integer, String>(status, response);
	}

	public void addFile(String key, String fileName, ContentWriter writeable) throws IOException {
		writer.append("--" + boundary).append("\r\n");
		// The filename gets .gz appended while the content type is guessed from the name without
		// it, so "log.csv" is sent as "log.csv.gz".
		writer.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + ".gz\"").append("\r\n");
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// Flushing the writer first keeps the part headers ahead of the raw bytes written to
		// output.
		writer.flush();
		writeable.writeTo(output);
		output.flush();
		writer.append("\r\n");
		writer.flush();
	}
}
