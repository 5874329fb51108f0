/*
 * Builds the list of workout files to show from recent-workout rows in the database, keeping only
 * rows whose file exists in the workouts directory. state is 1 when idle and 3 while a load waits:
 * beginLoad moves 1 to 3 and dispatches 131, onEvent calls loadFiles on message 133, and loadFiles
 * returns to 1 and dispatches 131 again. Message 138 removes the file the deleter has just handled
 * and dispatches 132.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutSetLoader;
import com.dev.biorower.database.RecentWorkouts;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.util.ArrayList;

public class RecordingFileManager extends BaseController {

    public int state;
    public ArrayList<Checkpoint> recordings;
    public ArrayList<SessionFile> files;
    public File directory;
    public RecordingFileManager(BiorowerApp app) {
        super(app);
        this.state = 1;
        this.recordings = new ArrayList<Checkpoint>();
        this.files = new ArrayList<SessionFile>();
        this.directory = new File(AppUtils.AppPaths.workoutsPath());
    }

    /**
     * Returns the first open entry whose fileName equals name exactly, or null; closed entries
     * with that name are passed over.
     */
    public SessionFile findByName(String name) {
        for (SessionFile file : files) {
            if (file.isOpen && file.fileName.equals(name)) {
                return file;
            }
        }
        return null;
    }
    /**
     * Compares with ==, so only the very File instance held by a SessionFile matches; returning
     * right after remove keeps the cached size valid.
     */
    public boolean removeFile(File file) {
        int totalFiles = files.size();
        for (int i = 0; i < totalFiles; i++) {
            if (files.get(i).file == file) {
                files.remove(i);
                return true;
            }
        }
        return false;
    }
    @Override
    public void onEvent(IntBitSet messages, Object posterR) {
        if (messages.contains(138)) {
            FileDeleter fileDeleter = app.service.deviceListener.fileDeleter;
            // 132 is dispatched only when a listed entry was actually removed, so deleting an
            // unlisted file posts no event.
            if (fileDeleter.state == 3) {
                File deletedFile = fileDeleter.file;
                if (deletedFile != null && removeFile(deletedFile)) {
                    app.dispatchEvent(132);
                }
            }
        }

        // Loads only after beginLoad set state 3 and the favourites list reports state 1.
        if (state == 3 && messages.contains(133)) {
            if (app.service.deviceListener.calibrationFiles.state == 1) {
                loadFiles();
            }
        }
    }
    public boolean exportRecord(String id, boolean applyDeleteFlag) {
        // Stamps the row with the current wall-clock time and returns whatever upsert reports.
        long timestamp = System.currentTimeMillis();
        return RecentWorkouts.upsert(app.service.database, id, applyDeleteFlag, timestamp);
    }

    public void clear() {
        resetState();
    }
    public void resetState() {
        state = 1;
        recordings.clear();
        files.clear();
    }
    public void beginLoad() {
        // Only an idle manager starts a load, so repeated calls while one is pending dispatch 131
        // just once.
        if (state == 1) {
            state = 3;
            app.dispatchEvent(131);
        }
    }
    public void loadFiles() {
        WorkoutSetLoader.loadWorkoutSet(app);
        if (directory.exists()) {
            recordings.clear();

            RecentWorkouts.loadRecent(app.service.database, recordings);

            files.clear();
            // The favourites lock is held for every containsName call in the loop.
            synchronized (app.service.deviceListener.calibrationFiles.fileRecords) {
                for (Checkpoint record : recordings) {
                    File workoutFile = new File(directory, record.label);
                    if (workoutFile.exists()) {
                        SessionFile sessionFile = new SessionFile(workoutFile, record.flagged,
                                app.service.deviceListener.calibrationFiles.containsName(record.label));
                        files.add(sessionFile);
                    } else {
                        // A row whose file is gone is deleted from the database, keyed by its
                        // timestamp, and gets no entry in files.
                        RecentWorkouts.deleteById(app.service.database, record.timestamp);
                    }
                }
            }
        } else {
            // Without the directory only files is emptied; recordings keeps what it already held.
            files.clear();
        }

        state = 1;
        app.dispatchEvent(131);
    }
}
