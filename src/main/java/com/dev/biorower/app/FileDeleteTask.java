/*
 * Deletes one file off the main thread, driving the state field inherited from DeleteDialogState:
 * start moves state 1 to 2 and launches the deletion, which sets 3 when File.delete succeeds and 4
 * when it returns false. Event 124 is dispatched after each change, the second time from the
 * background thread.
 */
package com.dev.biorower.app;

import android.os.AsyncTask;

import com.dev.biorower.BiorowerApp;

import java.io.File;

public class FileDeleteTask extends DeleteDialogState {

    public File file;

    public FileDeleteTask(BiorowerApp app) {
        super(app);
    }

    @Override
    public void register() {
    }

    @Override
    public void unregister() {
    }

    @Override
    public void clearState() {
        super.clearState();
        file = null;
    }

    @Override
    public void start() {

        if (state == 1) {

            state = 2;
            sendRequest();

            app.dispatchEvent(new int[]{124});
        }
    }

    @Override
    public void sendRequest() {

        // With file null no task starts, so after start the state remains 2.
        if (file != null) {

            final File targetFile = file;
            (new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    state = (targetFile.delete()) ? 3 : 4;
                    app.dispatchEvent(new int[]{124});
                    return null;
                }

            }).execute();
        }
    }
}
