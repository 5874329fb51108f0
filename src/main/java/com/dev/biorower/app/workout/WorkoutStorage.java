package com.dev.biorower.app.workout;

import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.PrintStream;

import org.json.JSONObject;

public class WorkoutStorage {

    /**
     * Writes the workout as UTF-8 and returns the same file, or null if anything fails. The media
     * scan runs only after a complete write. Closing again in finally is harmless because
     * PrintStream.close has no effect once the stream is closed.
     */
    public static File saveWorkout(BiorowerApp app, WorkoutData workout, File file) {
        PrintStream writer = null;
        try {
            writer = new PrintStream(file, "UTF-8");
            workout.writeJson(writer, SessionController2.DECIMAL_FORMAT);
            writer.flush();
            writer.close();

            ParseUtils.scanMediaFile(app, file);
        } catch (Exception e) {
            e.printStackTrace();

            // Null is how every caller in this class learns that the write failed.
            file = null;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return file;
    }


    /**
     * Returns null for a missing file, unreadable text or malformed JSON, and never throws.
     */
    public static WorkoutData loadWorkout(File file) {
        try {
            final JSONObject json = new JSONObject(ParseUtils.readFileText(file));

            final WorkoutData workout = new WorkoutData();

            workout.readJson(json);

            return workout;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes a template workout to the app workouts directory,
     * creating a file name automatically from the type
     * and contents of the workout.
     *
     * @param app     Application context.
     * @param workout Workout to write to disk.
     * @param force   If true the generated file name is marked as custom.
     * @return File to which the workout was written, null on error.
     */
    public static File exportWorkout(BiorowerApp app, WorkoutData workout, boolean force) {
        return exportWorkoutFile(app, workout, force, true);
    }

    /**
     * Writes a template workout to the app workouts directory
     * with the given file name.
     *
     * @param app         Application context.
     * @param workout     Workout to write to disk.
     * @param force       If true the generated file name is marked as custom.
     * @param fileNameArg Base file name for the new workout file
     * @return File to which the workout was written, null on error.
     */
    public static File exportWorkoutNamed(BiorowerApp app, WorkoutData workout, boolean force, String fileNameArg) {
        File file = null;
        try {
            final String baseName = getWorkoutDirectory();
            // File renaming is off here, so the generated name may point at a file that already
            // exists.
            file = buildWorkoutFile(app, baseName, workout, force, false);

            // name provided by caller did not match the name selected, delete
            // old file and use new one
            if (!file.getName().equals(fileNameArg)) {
                // remove old file
                new File(baseName, fileNameArg).delete();
                // The workout now maps to a different name that is already in use. Rather than
                // overwrite that file, export again under a numbered name. The caller's old file
                // has already been deleted.
                if (file.exists()) {
                    // file exists, create a new one with unique numbered name
                    return exportWorkoutFile(app, workout, force, true);
                }
            }

            // Reached when the generated name equals the caller's name, so that file is
            // overwritten, or when the new name is free.
            file = saveWorkout(app, workout, file);
        } catch (Exception ex) {
            ex.printStackTrace();
            file = null;
        }
        return file;
    }


    /**
     * Returns null if building the name throws or the save fails.
     */
    public static File exportWorkoutFile(BiorowerApp app, WorkoutData workout, boolean force, boolean allowFileRename) {
        File file = null;

        try {
            String baseName = getWorkoutDirectory();

            file = buildWorkoutFile(app, baseName, workout, force, allowFileRename);
            file = saveWorkout(app, workout, file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    /**
     * Builds
     * Workout[_Custom][_Time|_Distance|_Varied][_Single|_N_Intervals][_Repeat_Inf|_Repeat_xN]_<first
     * step value><s|m>. For example, type 1 with 3 steps, repeat 2 and a first timed step of 60
     * gives "Workout_Time_3_Intervals_Repeat_x2_60s". The step, repeat and value parts appear only
     * when the workout has steps.
     */
    public static File buildWorkoutFile(BiorowerApp app, String baseName, WorkoutData workout, boolean force, boolean allowFileRename) {
        // Create directory if it does not yet exist.
        File file;

        File workoutDirectory = new File(baseName);
        if (!workoutDirectory.exists()) {
            workoutDirectory.mkdirs();
            ParseUtils.scanMediaFile(app, workoutDirectory);
        }

        String fileName = "Workout";

        if (force) {
            fileName += "_Custom";
        }

        switch(workout.type) {
            case 1:
                fileName += "_Time";
                break;
            case 2:
                fileName += "_Distance";
                break;
            case 102:
                fileName += "_Varied";
                break;
        }

        // Append workout details.
        int stepCount = workout.intervals.size();
        if (stepCount > 0) {
            if (stepCount == 1) {
                fileName += "_Single";
            }
            else {
                fileName += "_" + stepCount + "_Intervals";
            }

            // A repeat count of 1 adds nothing, and 0 means repeat forever.
            if (workout.repeat != 1) {
                fileName += "_Repeat_";
                if (workout.repeat == 0) {
                    fileName += "Inf";
                }
                else {
                    fileName += "x" + workout.repeat;
                }
            }

            WorkoutStep wi = workout.intervals.get(0);
            final int wiv = Math.round(wi.value);
            fileName += "_";
            switch(wi.type) {
                case 1:
                    fileName += wiv + "s";
                    break;
                case 2:
                    fileName += wiv + "m";
                    break;
            }
        }

        // Update workout name if empty
        if (TextUtils.isEmpty(workout.name)) {
            // Changes the caller's workout, for example to "Workout Time Single 60s".
            workout.name = fileName.replace('_', ' ');
        }

        file = new File(baseName, fileName + ".wo_biorower");

        if (allowFileRename) {
            // create a unique file name based on the requested name
            int suffix = 0;
            // Numbering starts at 1: if Workout_Single.wo_biorower exists,
            // Workout_Single_1.wo_biorower is tried next.
            while (file.exists()) {
                file = new File(baseName, fileName + "_" + (++suffix) + ".wo_biorower");
            }
        }

        return file;
    }

    public static String getWorkoutDirectory() {
        return AppUtils.AppPaths.workoutsPath();
    }
}
