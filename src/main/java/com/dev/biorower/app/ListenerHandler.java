/*
 * Holds an enabled flag, true by default, and a current workout item; its event handler ignores
 * every event.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.util.IntBitSet;

public class ListenerHandler extends BaseController {


    public boolean enabled = true;

    public WorkoutFileInfo currentItem = null;

    public ListenerHandler(BiorowerApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {

    }
}
