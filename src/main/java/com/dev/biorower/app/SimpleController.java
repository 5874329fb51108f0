/*
 * Controller that holds a single state value, reset to 1, and never joins the listener list.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.IntBitSet;

public class SimpleController extends BaseController {
    public int state;

    public SimpleController(BiorowerApp app) {
        super(app);
        reset();
    }

    /**
     * The empty register() runs from the base constructor, so this controller never receives
     * events.
     */
    @Override
    public void register() {}

    @Override
    public void unregister() {}

    @Override
    public void onEvent(IntBitSet events, Object o) {

    }

    public void reset() {
        state = 1;
    }
}
