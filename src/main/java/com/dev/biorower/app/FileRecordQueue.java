/*
 * Lists workout files from local storage instead of paging sessions from a server. load reads
 * every file ending in ".biorower" from the documents directory on a background task and sorts
 * them newest first. It then swaps them into items in one step on the main thread. Because the
 * whole directory is read at once, a finished load always marks the queue complete. A delete event
 * for a finished file deletion drops that file from items, and RecordQueue's own event handling is
 * not called.
 */
package com.dev.biorower.app;

import android.os.AsyncTask;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileRecordQueue extends RecordQueue {
    public File directory;
    public FilenameFilter filter;

    public FileRecordQueue(BiorowerApp app) {
        super(app);
        directory = new File(AppUtils.AppPaths.documentsPath());
        filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".biorower");
            }
        };
    }

    /**
     * Acts only when the delete dialog's state is 3, and casts it to FileDeleteTask whenever that
     * holds; event 122 is dispatched only if the file was in items.
     */
    @Override
    public void onEvent(IntBitSet events, Object arg) {
        if (events.contains(124)) {
            DeleteDialogState state = this.app.service.deviceListener.deleteDialogState;
            if (state.state == 3 && (((FileDeleteTask) state).file != null) && removeFile(((FileDeleteTask) state).file)) {
                this.app.dispatchEvent(new int[]{122});
            }
        }
    }

    public boolean removeFile(File file) {
        int count = this.items.size();
        boolean removed = false;
        int i = 0;
        while (true) {
            if (i < count) {
                // Compares by reference, so only the very File object held in items matches, not
                // another File with an equal path.
                if (this.items.get(i).file == file) {
                    this.items.remove(i);
                    removed = true;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        return removed;
    }

    @Override
    public void load() {
        // The state check drops repeat calls while a load runs; unlike RecordQueue.load it needs
        // no user or server connection.
        if (this.state == 1) {
            this.state = 2;
            this.app.dispatchEvent(new int[]{121});
            createRequest();
        }
    }

    @Override
    public void createRequest() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            private final ArrayList<WorkoutFileInfo> loaded = new ArrayList<WorkoutFileInfo>();

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread: files are listed and sorted into a separate list
                // there; items, the final state change and event 121 are handled on the main thread.
                if (FileRecordQueue.this.directory.exists()) {
                    File[] files = FileRecordQueue.this.directory.listFiles(FileRecordQueue.this.filter);
                    if (files != null) {
                        loaded.ensureCapacity(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            loaded.add(new WorkoutFileInfo(files[i], FileRecordQueue.this.app));
                        }
                    }
                    // newest first
                    Collections.sort(loaded, new Comparator<WorkoutFileInfo>() {
                        @Override
                        public int compare(WorkoutFileInfo info1, WorkoutFileInfo info2) {
                            // Sorts descending by timestamp, so timestamps 5 and 9 come out as 9,
                            // 5; equal timestamps keep their order because the sort is stable.
                            if (info2.timestamp > info1.timestamp) {
                                return 1;
                            }
                            return info2.timestamp < info1.timestamp ? -1 : 0;
                        }
                    });
                }
                // A missing directory leaves the list empty, which still counts as complete.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing first makes a reload replace the list instead of appending to it; index
                // is left unchanged.
                FileRecordQueue.this.items.clear();
                FileRecordQueue.this.items.addAll(loaded);
                FileRecordQueue.this.complete = true;
                FileRecordQueue.this.state = 1;
                FileRecordQueue.this.app.dispatchEvent(new int[]{121});
            }
        };
        Void[] voidArr = new Void[0];
        asyncTask.execute(voidArr);
    }
}
