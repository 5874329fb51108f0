/*
 * Module whose constructor can set the key; the no-argument form leaves key 0.
 */
package com.dev.biorower.form.items;

public class IdModule extends Module  {
    public IdModule() {
    }

    public IdModule(int id) {
        this();
        this.key = id;
    }
}
