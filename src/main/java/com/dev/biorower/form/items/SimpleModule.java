/*
 * Module subtype that adds no members of its own.
 */
package com.dev.biorower.form.items;

public class SimpleModule extends Module {

}
