/*
 * Keeps the workout files of the workouts folder, newest first, in one full list and in per-kind
 * lists split by file-name prefix. A refresh takes two steps. First, requestRefresh moves state
 * from 1 to 3 and dispatches event 135. Then onEvent calls loadFiles when event 133 arrives while
 * calibrationFiles is in state 1, which rebuilds the lists, returns state to 1 and dispatches 135
 * again. Event 138 drops the file a finished deleter reports, and findWorkout chooses the
 * collection to search from selectedType.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class WorkoutFileManager extends BaseController {

    // 1 = idle, 3 = refreshing
    public int state = 1;

    /**
     * Every loaded file, newest first. Standard kinds also sit in exactly one kind list; all
     * others sit in customWorkouts plus at most one custom list.
     */
    public ArrayList<SessionFile> allWorkouts = new ArrayList<>();

    public ArrayList<SessionFile> singleTimeWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> timeRepeatWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> timeRepeatRestWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> singleDistanceWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> distanceRepeatWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> distanceRepeatRestWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> customWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> customTimeWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> customDistanceWorkouts = new ArrayList<>();
    public ArrayList<SessionFile> customVariedWorkouts = new ArrayList<>();

    public File workoutDir = new File(AppUtils.AppPaths.workoutsPath());
    /**
     * Only names ending in .wo_biorower count as workouts.
     */
    public FilenameFilter workoutFilter = new FilenameFilter() {
        @Override public boolean accept(File dir, String name) {return name.endsWith(".wo_biorower");}
    };

    // 4 and 5 look workouts up in the device's file lists
    public int selectedType = 1;

    public WorkoutFileManager(BiorowerApp app) {
        super(app);
    }

    /**
     * Searches customWorkouts only, by exact name; returns null when absent or before the first
     * load.
     */
    public SessionFile findByName(String fileName) {
        for (SessionFile workout : customWorkouts) if (workout.fileName.equals(fileName)) return workout; return null;
    }


    @Override
    public void onEvent(IntBitSet evt, Object data) {

        if(evt.contains(138)){
            FileDeleter deleter = app.service.deviceListener.fileDeleter;
            // Acts only when the deleter is in state 3 and holds a file; event 136 goes out only
            // if that file was found in allWorkouts.
            if(deleter.state == 3 && deleter.file!=null){
                if(removeFile(deleter.file)) {
                    app.dispatchEvent(new int[]{136});
                }
            }
        }

        // Loading waits until this manager is refreshing and calibrationFiles is in state 1,
        // because loadFiles marks each workout by whether calibrationFiles has its name.
        if (state == 3) {
            if(evt.contains(133) && app.service.deviceListener.calibrationFiles.state == 1) loadFiles();
        }

    }
    /**
     * Type 4 is never available; any other type is available only while selectedType is 1 or 2.
     */
    public boolean isAvailableFor(int type){
        return type!=4&&
                             (selectedType== 1 || selectedType == 2);
    }
    public boolean removeFile(File file){
        boolean result = false;
        for (int i = 0, size = allWorkouts.size(); i < size; i++) {
            SessionFile workout = allWorkouts.get(i);
            // Matches by reference, so a different File object for the same path is not found.
            if (workout.file == file) {
                allWorkouts.remove(i);
                singleTimeWorkouts.remove(workout);
                timeRepeatWorkouts.remove(workout);
                timeRepeatRestWorkouts.remove(workout);
                singleDistanceWorkouts.remove(workout);
                distanceRepeatWorkouts.remove(workout);
                distanceRepeatRestWorkouts.remove(workout);
                customWorkouts.remove(workout);
                customTimeWorkouts.remove(workout);
                customDistanceWorkouts.remove(workout);
                customVariedWorkouts.remove(workout);
                result = true;
                // Stops at the first match, so at most one entry is removed from each list.
                break;

            }
        }
        return result;
    }

    public SessionFile findWorkout(String fileName) {
        SessionFile workout;
        switch (selectedType) {
            case 4: workout =  app.service.deviceListener.recordingFileManager.findByName(fileName); break;
            case 5: workout = app.service.deviceListener.calibrationFiles.findByName(fileName); break;
            default: workout = findByName(fileName); break;
        }
        return workout;
    }

    public void reset() {
        clearWorkouts();
    }

    /**
     * Only allWorkouts is emptied; the kind lists keep their entries until the next loadFiles.
     */
    public void clearWorkouts() {
        state = 1;
        allWorkouts.clear();
    }

    public boolean isStandardType() {
        return selectedType == 1 || selectedType == 2;
    }

    public void requestRefresh() {
        // Ignored while a refresh is pending, so repeated calls dispatch 135 only once.
        if(state == 1) {
            state =  3;
            app.dispatchEvent(new int[]{ 135 });
        }
    }

    public void loadFiles() {
        // A missing folder empties allWorkouts instead, but state is still reset and 135 still
        // dispatched at the end.
        if (workoutDir.exists()) {
            // listFiles returns null when the folder cannot be listed; both the sort and the fill
            // loop then skip it.
            File[] files = workoutDir.listFiles(workoutFilter);
            // newest first
            if (files != null) Arrays.sort(files, new Comparator<File>() { @Override public int compare(File a, File b) { return b.lastModified() < a.lastModified() ? -1 : (b.lastModified() > a.lastModified() ? 1 : 0); } });

            allWorkouts.clear();
            singleTimeWorkouts.clear();
            timeRepeatWorkouts.clear();
            timeRepeatRestWorkouts.clear();
            singleDistanceWorkouts.clear();
            distanceRepeatWorkouts.clear();
            distanceRepeatRestWorkouts.clear();
            customWorkouts.clear();
            customTimeWorkouts.clear();
            customDistanceWorkouts.clear();
            customVariedWorkouts.clear();

            if(files!=null) {
                // Holds the lock on calibrationFiles' records so every containsName check in this
                // pass sees the same set.
                synchronized (app.service.deviceListener.calibrationFiles.fileRecords) {
                    for (File file : files) {
                        SessionFile item = new SessionFile(file, false, false);
                        item.isValid = app.service.deviceListener.calibrationFiles.containsName(item.fileName);
                        allWorkouts.add(item);
                        ArrayList<SessionFile> ia;
                        // the "_Rest" prefixes are checked before the shorter prefixes they start with
                        if (item.fileName.startsWith("Workout_Time_Single")) {
                            ia = singleTimeWorkouts;
                        } else if (item.fileName.startsWith("Workout_Time_Repeat_Inf_Rest")) {
                            ia = timeRepeatRestWorkouts;
                        } else if (item.fileName.startsWith("Workout_Time_Repeat_Inf")) {
                            ia = timeRepeatWorkouts;
                        } else if (item.fileName.startsWith("Workout_Distance_Single")) {
                            ia = singleDistanceWorkouts;
                        } else if (item.fileName.startsWith("Workout_Distance_Repeat_Inf_Rest")) {
                            ia = distanceRepeatRestWorkouts;
                        } else if (item.fileName.startsWith("Workout_Distance_Repeat_Inf")) {
                            ia = distanceRepeatWorkouts;
                        } else {
                            // A file matching no standard prefix counts as custom and is marked
                            // open. For example, Workout_Custom_Time_A goes to customWorkouts and
                            // customTimeWorkouts, while Other_X goes to customWorkouts only.
                            item.isOpen = true;
                            customWorkouts.add(item);
                            if (item.fileName.startsWith("Workout_Custom_Time")) {
                                ia = customTimeWorkouts;
                            } else if (item.fileName.startsWith("Workout_Custom_Distance")) {
                                ia = customDistanceWorkouts;
                            } else if (item.fileName.startsWith("Workout_Custom_Varied")) {
                                ia = customVariedWorkouts;
                            } else continue;
                        }
                        ia.add(item);
                    }
                }
            }

        } else clearWorkouts();
        // Reached on both paths, so listeners always hear 135 when a load ends.
        state = 1;
        app.dispatchEvent( new int[] { 135 } );
   }

}
