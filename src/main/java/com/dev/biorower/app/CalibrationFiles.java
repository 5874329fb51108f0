/*
 * Keeps the list of workout files that have favourite records in the database, loads it on a
 * background thread and keeps it in step with file deletions. refresh moves state from 1 to 2 and
 * starts loadInBackground, which runs reloadList. reloadList rebuilds fileRecords from the
 * database and loadedFiles from the files that still exist in cacheDir, then sets state back to 1.
 * Event 133 is dispatched when a load starts and again when it ends.
 */
package com.dev.biorower.app;

import android.os.AsyncTask;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.database.WorkoutFavouriteDao;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.util.ArrayList;

public class CalibrationFiles extends BaseController {

    /**
     * 1 while idle and 2 while a load is running; refresh only starts a load from 1.
     */
    public int state = 1;
    public File cacheDir;
    public ArrayList<Checkpoint> fileRecords;
    public ArrayList<SessionFile> loadedFiles;

    public CalibrationFiles(BiorowerApp app) {
        super(app);
        fileRecords = new ArrayList<>();
        loadedFiles = new ArrayList<>();
        cacheDir = new File(AppUtils.AppPaths.workoutsPath());
    }

    /**
     * Only entries whose isOpen is set can match, by exact file name; null comes back when none
     * does.
     */
    public SessionFile findByName(String name) {
        synchronized (loadedFiles) {
            for (SessionFile entity : loadedFiles)
                if (entity.isOpen && entity.fileName.equals(name))
                    return entity;
        }
        return null;
    }

    @Override
    public void onEvent(IntBitSet events, Object argument) {
        if (events.contains(138)) {

            // drop the entry of a file whose deletion has finished
            FileDeleter deleter = app.service.deviceListener.fileDeleter;
            // Acts only once the deleter reports state 3 with a file, and event 134 is sent only
            // when that file was really in loadedFiles.
            if (deleter.state == 3 && deleter.file != null) {
                if (removeFile(deleter.file))
                    app.dispatchEvent(new int[]{134});
            }
        }
    }

    public boolean removeFile(File file) {
        boolean matched = false;
        synchronized (loadedFiles) {
            int count = loadedFiles.size();

            for (int index = 0; index < count; index++) {
                // Compares by reference, so only the same File object that was put in the list
                // matches. Breaking right after the remove stops the loop before it can use the
                // stale count, and only the first match is removed.
                if (loadedFiles.get(index).file == file) {
                    loadedFiles.remove(index);
                    matched = true;
                    break;
                }
            }
        }

        return matched;
    }

    public boolean saveSetting(String name, boolean favorite) {
        return WorkoutFavouriteDao.ensureWorkoutFavourite(app.service.database, name, favorite, System.currentTimeMillis());
    }

    public boolean containsName(String file) {
        for (Checkpoint entity : fileRecords) {
            if (file.equals(entity.label))
                return true;
        }

        return false;
    }

    public boolean isStored(String name) {
        return WorkoutFavouriteDao.deleteWorkoutFavouriteByFilename(app.service.database, name);
    }


    public void reset() {
        clearAll();
    }

    public void clearAll() {
        state = 1;
        fileRecords.clear();
        loadedFiles.clear();
    }

    public void refresh() {

        // The state check keeps a second refresh from starting another load while one is still
        // running.
        if (state == 1) {
            state = 2;
            app.dispatchEvent(new int[]{133});
            loadInBackground();
        }

    }

    public void reloadList() {

        if (cacheDir.exists()) {

            synchronized (fileRecords) {
                fileRecords.clear();
                WorkoutFavouriteDao.loadWorkoutFavourites(app.service.database, fileRecords);
            }

            synchronized (loadedFiles) {
                loadedFiles.clear();
                File targetFile0;
                // A record whose file no longer exists in cacheDir is deleted from the database by
                // its timestamp instead of being listed. It still stays in fileRecords until the
                // next reload.
                for (Checkpoint calibFile : fileRecords) {

                    targetFile0 = new File(cacheDir, calibFile.label);

                    if (targetFile0.exists()) {
                        loadedFiles.add(new SessionFile(targetFile0, calibFile.flagged, true));

                    } else
                        WorkoutFavouriteDao.deleteWorkoutFavourite(app.service.database, calibFile.timestamp);
                }
            }
        } else {
            // Without the directory no file can be found, so loadedFiles is emptied and
            // fileRecords is left as it was.
            synchronized (loadedFiles) {
                loadedFiles.clear();
            }
        }

        state = 1;
        app.dispatchEvent(new int[]{133});
    }

    public void loadInBackground() {

        // reloadList runs on the AsyncTask worker thread, which is why it touches both lists
        // inside synchronized blocks.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                reloadList();
                return null;
            }
        }.execute();
    }
}
