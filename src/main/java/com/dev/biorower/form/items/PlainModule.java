/*
 * Module subtype adding no members; BaseModules holds its instances.
 */
package com.dev.biorower.form.items;

public class PlainModule extends Module {
}
