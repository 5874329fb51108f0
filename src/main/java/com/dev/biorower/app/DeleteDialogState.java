/*
 * Runs a delete request for one session through numbered states: 1 idle, 2 waiting for the server,
 * then 3 or 4 once the matching reply arrives. start sends the request only from state 1, with a
 * ready user and a connected server. onEvent accepts only the reply from its own pending request,
 * and only when that reply's session id equals expectedId. Each state change dispatches event 124.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.DeleteSessionRequest;
import com.dev.biorower.util.IntBitSet;

public class DeleteDialogState extends BaseController {
    public long expectedId;
    public String label;
    PendingRequest request;
    public int state;

    public DeleteDialogState(BiorowerApp app) {
        super(app);
        clearState();
    }

    @Override
    public void onEvent(IntBitSet messages, Object source) {
        // The source must be this exact pending request, in request state 3, for the same id, so
        // replies from earlier or other requests change nothing.
        if (this.state == 2 && messages.contains(71) && source != null && this.request == source && this.request.request.getState() == 3 && ((DeleteSessionRequest) this.request.request).id == this.expectedId) {
            if (this.request.request.priority != 1) {
                this.state = 4;
                this.app.dispatchEvent(new int[]{124});
                return;
            }
            this.state = 3;
            this.app.dispatchEvent(new int[]{124});
        }
    }

    public void reset() {
        clearState();
    }

    public void clearState() {
        this.state = 1;
        // -1 means no session is chosen yet, and sendRequest sends whatever expectedId holds when
        // start runs.
        this.expectedId = -1;
        this.request = null;
        this.label = "";
    }

    public void start() {
        if (this.state == 1 && this.app.service.currentUser.isReady() && this.app.service.serverConnection.isConnected()) {
            this.state = 2;
            sendRequest();
            this.app.dispatchEvent(new int[]{124});
        }
    }

    public void sendRequest() {
        this.request = this.app.service.serverConnection.send(new DeleteSessionRequest(this.app, this.app.service.currentUser.status.getIdentifier(), this.expectedId));
    }
}
