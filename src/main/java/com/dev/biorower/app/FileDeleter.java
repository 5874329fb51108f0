/*
 * Deletes one file in the background and then removes its favourite and recent-workout rows by
 * file name. The caller sets file and calls start(). The state moves from 1 to 2 and then to 3 on
 * success or 4 on failure, with event 138 sent at each step. The deleter is never registered as a
 * listener.
 */
package com.dev.biorower.app;

import android.os.AsyncTask;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.database.RecentWorkouts;
import com.dev.biorower.database.WorkoutFavouriteDao;
import com.dev.biorower.util.IntBitSet;

import java.io.File;

public class FileDeleter extends BaseController {
    public int state;
    public File file;
    public String message;

    public FileDeleter(BiorowerApp app) {
        super(app);
        // init() fixes the starting state at 1, which start() requires.
        init();
    }

    @Override
    public void onEvent(IntBitSet events, Object o) {

    }

    @Override
    public void register() {}

    @Override
    public void unregister() {}

    public void reset() {
        init();
    }

    public void init() {
        state = 1;
        file = null;
        message = "";
    }

    public void start() {
        if (state == 1) {
            state = 2;
            // deleteFile() returns at once, so the event below reports state 2; a second event 138
            // follows from the background task.
            deleteFile();
            app.dispatchEvent(new int[] { 138 });
        }
    }

    public void deleteFile() {
        // With a null file, state stays at 2 and only the first event is sent.
        if (file != null) {
            // Copying the field means a later change to file does not affect the running deletion.
            final File target = file;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ... params) {
                    String name = target.getName();
                    // Database rows are removed only after the file itself is deleted; a failed
                    // delete leaves them and sets state 4.
                    if (target.delete()) {
                        WorkoutFavouriteDao.deleteWorkoutFavouriteByFilename(
                                app.service.database, name);
                        RecentWorkouts.deleteByFilename(app.service.database, name);
                        state = 3;
                    } else {
                        state = 4;
                    }
                    app.dispatchEvent(new int[] { 138 });
                    return null;
                }
            }.execute();
        }
    }
}
