/*
 * Reads stored sessions and writes them out as export files. readSession gunzips a stream, joins
 * its lines and fills a fresh Session from the resulting JSON; the two export methods name the
 * output with createSessionFile, write TCX or .biorower data, and pass the result to
 * ParseUtils.scanMediaFile. The export methods print any exception and return null instead of
 * throwing.
 */
package com.dev.biorower.app;

import android.content.res.Resources;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.util.ParseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionFiles {

    public static Session loadSession(File file) throws IOException, JSONException {
        // Ownership of the opened stream passes to readSession.
        return readSession(new FileInputStream(file));
    }

    public static Session readSession(InputStream in) throws IOException, JSONException {
        final StringBuilder sb=new StringBuilder();
        BufferedReader reader=null;
        try{
            reader=new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
            String line;
            // readLine strips line ends and each line gets '\n' back, so the JSON text is kept
            // apart from line-end style.
            while((line=reader.readLine())!=null)
                sb.append(line).append('\n');

            // The Session is built with a null argument and filled only from the JSON.
            Session session=new Session(null);
            session.readJson(new JSONObject(sb.toString()));
            return session;
        }finally{
            try{
                reader.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public static File exportTcx(BiorowerApp app,Session session){
        PrintStream out=null;
        File file=null;
        try{
            file=createSessionFile(app,getBackupDirectory(),session,".tcx");
            // The TCX file goes to getBackupDirectory's path, written as UTF-8 text.
            out=new PrintStream(file,"UTF-8");
            session.writeTcx(out);
            out.flush();
            out.close();
            ParseUtils.scanMediaFile(app,file);
            return file;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            // Closing again in finally covers the exception path; a second close on a PrintStream
            // does nothing.
            if(out!=null)
                out.close();
        }
    }

    /**
     * @param sourceFile optional file copied as is; when missing the session is written gzipped
     */
    public static File exportBiorower(BiorowerApp app,Session session,File sourceFile){
        PrintStream out=null;
        File outputFile=null;
        try{
            outputFile=createSessionFile(app,getExportDirectory(),session,".biorower");
            // A sourceFile that does not exist is treated like null.
            if(sourceFile==null || !sourceFile.exists()){
                final GZIPOutputStream zipOut=new GZIPOutputStream(new FileOutputStream(outputFile));
                out=new PrintStream(zipOut);
                session.writeJsonWithSplitsFile(out,null);
                out.flush();
                // Closing zipOut writes the gzip trailer; without it readSession could not
                // decompress the file.
                zipOut.close();
            }else{
                out=new PrintStream(outputFile,"UTF-8");
                final InputStream in=new FileInputStream(sourceFile);
                final byte[] buffer=new byte[4096];
                // Copies in 4096-byte blocks; read returns -1 at end of stream, and the >0 test
                // stops there.
                for(int n;(n=in.read(buffer))>0;)
                    out.write(buffer,0,n);
                in.close();
                out.flush();
                out.close();
            }
            ParseUtils.scanMediaFile(app,outputFile);
            return outputFile;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(out!=null)
                out.close();
        }

    }

    public static String getExportDirectory(){
        return  AppUtils.AppPaths.documentsPath();
    }

    public static String getBackupDirectory(){
        return  AppUtils.AppPaths.exportsPath();
    }

    private static File createSessionFile(BiorowerApp app,String directoryPath,Session session,String suffix){
        final File directory=new File(directoryPath);
        // A newly made directory is passed to the media scanner as well.
        if(!directory.exists()){
            directory.mkdirs();
            ParseUtils.scanMediaFile(app,directory);
        }

        final Resources r=app.getResources();

        // The name joins mode, an optional side, session type, user and start time with
        // underscores; the side is added only when isNotSweepOrScull returns false.
        String name=r.getString(AppUtils.DeviceModeConfig.fileNameRes(session.deviceTypeMode));
        if(!AppUtils.DeviceModeConfig.isNotSweepOrScull(session.deviceTypeMode))
            name+="_"+r.getString(AppUtils.DeviceModeConfig.leftRightString(session.deviceSideLeftNotRight));

        final String rower=Session.getTypeLabel(session.sessionType,r);
        name+="_"+rower;

        String userRef=null;

        final DeviceStatusChecker user=session.account;

        if(user!=null)
            userRef=user.status.getDisplayName();

        // Falls back to the localized Anonymous string when there is no account or its display
        // name is empty.
        if(TextUtils.isEmpty(userRef))
            userRef=app.getResources().getString(R.string.Anonymous);

        name+="_"+ ParseUtils.sanitizeFileName(userRef);

        // The pattern ends in Z, the zone offset letter in Java date patterns, applied in
        // session.timeZone.
        name+="_"+ParseUtils.formatDateInZone(session.startTimeMillis,"yyyyMMdd_HHmmssZ",session.timeZone);

        // No check is made for an existing file, so a later export with the same name overwrites
        // it.
        return new File(directoryPath,name+suffix);
    }
}
