/*
 * Pages through the current user's recent sessions from the server, ten at a time, and lets a
 * caller step back and forth over them by index. load requests the next page starting at
 * items.size(). onEvent takes the matching reply, appends it and returns to IDLE, marking the list
 * complete when a page holds fewer than ten. Delete events remove the item with the matching id.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.RecentSessionsRequest;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.util.IntBitSet;

import java.util.ArrayList;

public class RecordQueue extends BaseController {

    public ArrayList<WorkoutFileInfo> items;

    PendingRequest session;

    public boolean complete;
    /**
     * -1 means no item is selected; the first next() moves it to 0.
     */
    public int index;
    public int state;

    public RecordQueue(BiorowerApp app) {
        super(app);

        state = IDLE;
        items = new ArrayList<WorkoutFileInfo>();
        complete = false;
        index = -1;

    }

    @Override
    public void onEvent(IntBitSet events, Object object) {

        if (state == LOAD_SESSIONS) {
            if (events.contains(71) && object != null) {

                // The reply is matched by identity with the pending request, and only request
                // state 3 is accepted; any other state keeps the queue in LOAD_SESSIONS.
                if (session == object && session.request.getState() == 3) {

                    ArrayList<WorkoutFileInfo> list = ((RecentSessionsRequest) session.request).recentSessions;

                    if (list.size() < 10) {
                        complete = true;
                    }

                    items.addAll(list);
                    // Sets 122 and 121 on the incoming set instead of dispatching them.
                    events.set(122);
                    state = IDLE;
                    events.set(121);

                }
            }
        }

        if (events.contains(124)) {

            // This local shadows the state field.
            DeleteDialogState state = app.service.deviceListener.deleteDialogState;

            if (state.state == 3) {
                if (removeById(state.expectedId)) {
                    app.dispatchEvent(new int[]{122});
                }
            }
        }
    }

    public boolean removeById(long id) {
        int count = items.size();
        boolean removed = false;

        for (int i = 0; i < count; ++i) {

            if (items.get(i).fileHash == id) {
                items.remove(i);
                removed = true;
                break;
            }
        }

        return removed;
    }

    public void restart() {
        reset();
    }

    public boolean hasPrevious() {
        return index > 0;
    }

    public boolean hasNext() {
        // Stays true past the last item while more pages may exist. For example, with 10 items,
        // index 9 and complete false, hasNext is true but next() returns null until load appends
        // the next page.
        return index < items.size() - 1 || !complete;
    }

    public void reset() {
        state = IDLE;
        items.clear();
        complete = false;
        index = -1;
    }

    public WorkoutFileInfo current() {
        return (index >= 0 && index < items.size()) ? items.get(index) : null;
    }

    public WorkoutFileInfo previous() {

        WorkoutFileInfo item = null;
        if (index > 0) {
            --index;
            item = items.get(index);
        }

        return item;
    }

    public WorkoutFileInfo next() {

        WorkoutFileInfo item = null;
        if (index < items.size() - 1) {
            ++index;
            item = items.get(index);
        }

        return item;
    }

    public void load() {
        if (state == IDLE) {
            if (app.service.currentUser.isReady() && app.service.serverConnection.isConnected()) {
                state = LOAD_SESSIONS;
                createRequest();
                app.dispatchEvent(new int[]{121});
            }
        }
    }

    public void createRequest() {
        session = app.service.serverConnection.send(new RecentSessionsRequest(app, app.service.currentUser.status.getIdentifier(), items.size(), 10));
    }

    public static final int IDLE = 1;
    public static final int LOAD_SESSIONS = 2;
}
