/*
 * Sends one HTTP request whose body, if any, is key=value pairs written through a lazily opened
 * PrintWriter. writeParam and getWriter come before execute, which closes the body and reads the
 * status; setHeader must precede them, since opening the output stream connects.
 */
package com.dev.biorower.util.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	protected String charset;
	protected HttpURLConnection connection;
	protected PrintWriter writer;

	public HttpRequest(String url, String method, String charset) throws IOException {
		this.charset = charset;
		URL uri = new URL(url);
		connection = (HttpURLConnection) uri.openConnection();
		connection.setUseCaches(false);
		connection.setRequestMethod(method);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		writer = null;
	}

	public Pair<Integer, String> execute() throws IOException {
		if(writer != null) writer.close();
		int status = connection.getResponseCode();
		String response = "";
		// Only a 200 response has its body read; any other status returns an empty string.
		if(status == HttpURLConnection.HTTP_OK) {
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while((line = reader.readLine()) != null) sb.append(line);
				response = sb.toString();
				reader.close();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}
		}
		return new Pair<Integer, String>(status, response);
	}

	/**
	 * Neither key nor value is encoded, so callers pass already URL-encoded text; the first call
	 * opens the writer and later calls prepend &.
	 */
	public void writeParam(String key, String value) throws IOException {
		if(writer == null) getWriter();
		else writer.append("&");
		writer.append(key + "=" + value);
		writer.flush();
	}

	public PrintWriter getWriter() throws IOException {
		if(writer == null) writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charset), true);
		return writer;
	}

	public void setHeader(String key, String value) {
		connection.setRequestProperty(key, value);
	}

	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}
}
