/*
 * Shows a full-screen, cancelable list of a folder's readable subfolders and files, so the user
 * can walk the tree and pick one file. The constructor wires the views and lists the start folder.
 * listDirectory rebuilds the adapter and records currentDir, which fileAt later uses to turn a
 * tapped name back into a File. Tapping a folder or ".." lists that folder; tapping a file passes
 * it to the listener, if one is set, and dismisses the dialog.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.BaseDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooserDialog
        extends BaseDialog {

    public interface OnFileSelectedListener {
        public void onFileSelected(File file);
    }

    private OnFileSelectedListener listener;
    /**
     * Folder listed first and again by setExtensionFilter; it stays null when the given start was
     * null or did not exist.
     */
    private File                   startDir;
    private File                   currentDir;
    /**
     * Lower-cased name ending that a file needs in order to be listed; null lists every readable
     * file, and folders are never filtered by it.
     */
    private String extensionFilter;
    private TextView               pathView;
    private ListView               fileList;

    public FileChooserDialog(Context context, int title, File startDir) {
        this(context, title != 0 ? context.getString(title) : "", startDir);
    }

    public FileChooserDialog(Context context, String title, File startDir) {
        super(context, R.style.DialogThemeDefault);

        setContentView(R.layout.dialog_file_chooser);

        // A null or missing start leaves startDir null, so the external storage root is listed
        // instead; a start that is a file is replaced by its parent folder.
        if( startDir != null && startDir.exists() ) {
            this.startDir = startDir;
            if( !this.startDir.isDirectory() )
                this.startDir = this.startDir.getParentFile();
        }

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if( tvTitle != null ) {
            // With an empty title the whole title row is hidden rather than showing a blank
            // header.
            if( !TextUtils.isEmpty(title) ) {
                tvTitle.setTypeface(typeface);
                tvTitle.setText(title);
            }
            else {
                LinearLayout lyTitle = (LinearLayout) findViewById(R.id.lyTitle);
                if( lyTitle != null )
                    lyTitle.setVisibility(View.GONE);
            }
        }

        pathView = (TextView) findViewById(R.id.tvFile);
        if( pathView != null )
            pathView.setTypeface(typeface);

        fileList = (ListView) findViewById(R.id.lvList);
        if( fileList != null ) {
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter holds plain names, so the name is resolved against the current
                    // folder to get a File; ".." resolves to the parent.
                    String fileName = (String) fileList.getItemAtPosition(position);
                    File   file     = fileAt(fileName);

                    if( file.isDirectory() )
                        listDirectory(file);
                    else {
                        if( listener != null )
                            listener.onFileSelected(file);
                        dismiss();
                    }
                }
            });
        }

        listDirectory(this.startDir != null ? this.startDir : Environment.getExternalStorageDirectory());
    }

    private void listDirectory(File directory) {
        // currentDir is set before the existence check, so a missing folder still becomes the base
        // for fileAt while the shown list is left as it was.
        currentDir =  directory;

        if( !directory.exists() )
            return;

        File[] directories = directory.listFiles(new FileFilter() {

            public boolean accept(File file) {
                return file.isDirectory() && file.canRead();
            }
        });

        // A file passes only if it is readable and, when a filter is set, its lower-cased name
        // ends with the filter; for example ".csv" accepts "Row.CSV" but not "row.csv.bak".
        File[] files = directory.listFiles(new FileFilter() {

            public boolean accept(File file) {
                if( file.isDirectory() )
                    return false;
                if( !file.canRead() )
                    return false;
                if( extensionFilter == null )
                    return true;
                return file.getName().toLowerCase().endsWith(extensionFilter);
            }
        });

        // listFiles returns null for a directory that cannot be read
        if( directories == null )
            directories = new File[0];
        if( files == null )
            files = new File[0];

        File parent = directory.getParentFile();
        // One extra slot is reserved for ".." when a parent exists; for example a folder with a
        // parent, 2 subfolders and 3 matching files gives 6 names: "..", then the folders, then
        // the files.
        String[] fileNames = parent == null ? new String[directories.length + files.length] :
                new String[directories.length + files.length + 1];

        int index = 0;
        if( parent != null )
            fileNames[index++] = "..";

        // Folders and files are sorted separately, so every folder comes before any file; File
        // ordering compares paths, and since all entries share one parent this orders them by
        // name.
        Arrays.sort(directories);
        for( File file : directories )
            fileNames[index++] = file.getName();

        Arrays.sort(files);
        for( File file : files )
            fileNames[index++] = file.getName();

        if( pathView != null )
            pathView.setText(currentDir.getPath());

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                getContext(), R.layout.list_item_file_chooser, fileNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setSingleLine(true);
                textView.setTypeface(typeface);
                return view;
            }
        };

        fileList.setAdapter(listAdapter);
    }

    /**
     * Depends on currentDir from the latest listDirectory call; ".." only appears in the list when
     * a parent exists, so its parent lookup has a folder to return.
     */
    private File fileAt(String fileName) {
        if( fileName.equals("..") )
            return currentDir.getParentFile();
        return new File(currentDir, fileName);
    }

    public FileChooserDialog setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Empty hook run by the dismiss listener on every dismissal, whether by picking a file,
     * cancelling or touching outside; subclasses override it.
     */
    public void onDismissed() {  }

    public void setExtensionFilter(String extensionFilter) {
        this.extensionFilter = extensionFilter == null ? null : extensionFilter.toLowerCase();
        // Lists from the start folder again, not from the folder currently shown, so any
        // navigation is reset.
        listDirectory(startDir != null ? startDir : Environment.getExternalStorageDirectory());
    }
}
