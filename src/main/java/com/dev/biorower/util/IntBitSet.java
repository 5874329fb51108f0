/*
 * Fixed-capacity set of small integer ids packed one bit per id into an int array; both factories
 * size it for ids 0 to 255.
 */
package com.dev.biorower.util;

public class IntBitSet {

	private int[] bits;

	private IntBitSet(int maxId) {
		// Rounds up to whole words, so 256 gives 8 ints.
		bits = new int[(maxId / 32) + ((maxId % 32) != 0 ? 1 : 0)];
	}

	public static IntBitSet create() {
		return new IntBitSet(256);
	}

	public static IntBitSet of(int... ids) {
		IntBitSet bits = new IntBitSet(256);
		bits.addAll(ids);
		return bits;
	}

	public boolean isEmpty() {
		for(int i = 0; i < bits.length; i++) {
			if(bits[i] != 0) return false;
		}
		return true;
	}

	public boolean contains(int id) {
		return isSet(id);
	}

	public boolean containsAny(int... ids) {
		boolean matches = false;
		for(int id : ids) {
			if(isSet(id)) {
				matches = true;
				break;
			}
		}
		return matches;
	}

	public void add(int id) {
		set(id);
	}

	public void addAll(int... ids) {
		for(int id : ids) set(id);
	}

	public boolean isSet(int id) {
		// The word is id / 32 and Java masks the shift to id % 32, so id 37 tests bit 5 of word 1.
		return (bits[id / 32] & (1 << id)) != 0;
	}

	public void set(int id) {
		bits[id / 32] |= 1 << id;
	}
}
