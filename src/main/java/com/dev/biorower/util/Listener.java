/*
 * Contract for writing an object as JSON to a stream, formatting numbers with the DecimalFormat it
 * is given.
 */
package com.dev.biorower.util;

import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * Writes an object as JSON for the given data version.
 */
public interface Listener {
	void writeJson(int version, PrintStream out, DecimalFormat format);
}
