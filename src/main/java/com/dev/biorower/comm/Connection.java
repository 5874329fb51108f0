/*
 * Stream-based link: connect, get the input and output streams, and close.
 */
package com.dev.biorower.comm;

import java.io.InputStream;
import java.io.OutputStream;

public interface Connection
{
	public OutputStream outputStream();
	public InputStream inputStream();

	public void close();

	public boolean connect();
}
