/*
 * Pairs a file with the workout loaded from it, plus open and valid flags set by the caller. The
 * title is derived lazily from the workout name. Load failures are printed and leave the workout
 * as it was: null on a freshly constructed instance.
 */
package com.dev.biorower.app.workout;

import java.io.File;

public class SessionFile {
    public boolean isOpen;
    public File file;
    public String fileName;
    public boolean isValid;
    public String title;
    public WorkoutData workout;

    public SessionFile() {
        this.file = null;
        this.workout = null;
        this.fileName = null;
        this.title = null;
        this.isOpen = false;
        this.isValid = false;
    }

    public SessionFile(File file, boolean isOpen, boolean isValid) {
        load(file, isOpen, isValid);
    }

    /**
     * Cached after the first call; load resets the cache so the next call recomputes the title.
     */
    public String getTitle() {
        if (this.title == null) {
            this.title = this.workout != null ? this.workout.name : "";
        }
        return this.title;
    }

    public void load(File file, boolean z, boolean z2) {
        this.file = file;
        try {
            this.fileName = this.file.getName();
            this.workout = WorkoutStorage.loadWorkout(this.file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.title = null;
        this.isOpen = z;
        this.isValid = z2;
    }
}
