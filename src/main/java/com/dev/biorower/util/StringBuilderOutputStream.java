/*
 * Appends each written byte to a StringBuilder as one char, without charset decoding.
 */
package com.dev.biorower.util;

import java.io.OutputStream;

public class StringBuilderOutputStream extends OutputStream {

	StringBuilder builder = null;
	
	public StringBuilderOutputStream(StringBuilder builder) {
		this.builder = builder;
	}
	
	public void write(int oneByte) {
		builder.append((char)oneByte);
	}

}
