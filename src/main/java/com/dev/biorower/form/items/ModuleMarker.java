/*
 * Empty marker interface shared by the module maps and module collections.
 */
package com.dev.biorower.form.items;

public interface ModuleMarker {}
