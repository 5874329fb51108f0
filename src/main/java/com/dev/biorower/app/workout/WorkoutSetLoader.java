/*
 * Installs the workout set bundled as an asset once per set version. When the stored version is
 * lower than the current one, it deletes the files named under "delete", writes one workout file
 * for each entry under "add", and then stores the new version. An exception anywhere in
 * loadWorkoutSet is printed and leaves the stored version as it was, so the install runs again on
 * the next call.
 */
package com.dev.biorower.app.workout;

import android.content.Context;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutSetLoader {

    public static void loadWorkoutSet(BiorowerApp contextW){

        try{
            // A missing setting reads as -1.
            int version1 = contextW.service.settings.getInt2("workout_set_version", -1);

            if(version1 < AppUtils.AppPaths.WorkoutSet.version){
                String lookupPath = AppUtils.AppPaths.workoutsPath() + File.separator;
                String content = ParseUtils.readAssetText(contextW, "Workouts/WorkoutSet.json");
                JSONObject rootJson = new JSONObject(content);
                JSONArray array = rootJson.getJSONArray("delete");
                deleteWorkouts(array, lookupPath);
                array = rootJson.getJSONArray("add");
                addWorkouts(array, lookupPath, contextW);
                // This line is reached only when parsing and the delete step both succeed;
                // failures of single added workouts do not stop it.
                contextW.service.settings.putInt("workout_set_version", AppUtils.AppPaths.WorkoutSet.version);


            }
        }catch(Exception e){
            e.printStackTrace();
        }




    }


    /**
     * Names are relative to lookupPath, and names whose files do not exist are skipped.
     */
    public static void deleteWorkouts(JSONArray array, String lookupPath) throws JSONException {

        int len = array.length();
        File file = null;
        String path = null;
        for(int ind = 0; ind < len; ind ++){
            path = lookupPath + array.getString(ind);
            file = new File(path);
            if(file.exists()){
                file.delete();
            }
        }
    }

    public static void addWorkouts(JSONArray array, String lookupPath, Context context){
        int len = array.length();
        if(len > 0){
            // The directory is created only when at least one workout is to be added.
            File dirs = new File(lookupPath);
            if(!dirs.exists()){
                dirs.mkdirs();
                ParseUtils.scanMediaFile(context, dirs);
            }

            for (int ind = 0; ind < len; ind++) {
                try {

                    JSONObject setItem = array.getJSONObject(ind);

                    String filename = lookupPath + setItem.getString("filename");
                    WorkoutData workoutData = new WorkoutData();
                    // Each workout is parsed into WorkoutData and written back out with
                    // DECIMAL_FORMAT, so the file is in WorkoutData's own JSON form and replaces
                    // any file with that name.
                    workoutData.readJson(setItem.getJSONObject("workout"));

                    File file = new File(filename);
                    PrintStream stream = new PrintStream(file, "UTF-8");
                    workoutData.writeJson(stream, SessionController2.DECIMAL_FORMAT);
                    stream.flush();
                    stream.close();

                    ParseUtils.scanMediaFile(context, file);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
