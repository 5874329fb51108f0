/*
 * Declares an empty public class with no members of its own.
 */
package com.dev.biorower.app;

public class Placeholder {
}
