/*
 * Scale-table entry, with a lookup that scans an ascending table for the first entry whose start
 * holds a value.
 */
package com.dev.biorower.util;

/**
 * One entry of a scale table: values above lower and up to start pick this entry; start is the
 * span it covers and end the step used with it.
 */
public class Segment {
	public int lower;
	public int start;
	public int end;

	public Segment(int lower, int start, int end) {
		this.lower = lower;
		this.start = start;
		this.end = end;
	}

	/**
	 * Returns the first entry (of an ascending table) with value <= start, so an entry holds
	 * (lower, start]; values past the table get the last entry. Never null for a non-empty table.
	 */
	public static Segment find(Segment[] segments, int value) {
		for (Segment segment : segments) {
			// lower is never read here; the ascending order makes the previous entry's start act
			// as the lower bound. With starts 10, 20 and 30, value 15 picks the 20 entry and value
			// 40 the 30 entry.
			if (value <= segment.start)
				return segment;
		}
		// An empty array throws ArrayIndexOutOfBoundsException here.
		return segments[segments.length - 1];
	}
}
