/*
 * Empty class with no members; it declares nothing beyond Object.
 */
package com.dev.biorower.util;

public class Decoder {
}
