/*
 * Base for controllers that receive app events; constructing one registers it with the app's
 * listener list.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;

public abstract class BaseController implements BiorowerApp.ServiceEventListener {
    public BiorowerApp app;

    public BaseController(BiorowerApp app) {
        this.app = app;
        // Registration happens during construction, so subclasses that override register() with an
        // empty body never join the listener list.
        register();
    }

    public void register() {
        app.listeners.addListener(this);
    }

    public void unregister() {
        app.listeners.removeListener(this);
    }
}
