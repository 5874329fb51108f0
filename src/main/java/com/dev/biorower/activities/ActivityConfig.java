/*
 * Shows the connected device's configuration text in an editable field and lets the user send it
 * to the device, ask the device to refresh or reset it, export it to a file, mail a report, or
 * load text from a picked document. The shared text lives in calibrationManager.info: saveConfig
 * and the document import write it, and updateText copies it into the field, also whenever
 * showMessage sees field 140. The model from initState carries the last export path, which the
 * export dialog reads. Sensor loss seen in fields 21 or 22 opens a dialog that either starts a
 * connection check, returning under request code 10322, or closes the screen.
 */
package com.dev.biorower.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.DfuProgressActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.EditTextWCaption;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ActivityConfig extends DfuProgressActivity {
    /**
     * Editable field holding the configuration text; found in onCreate and read by saveConfig and
     * exportToFile.
     */
    EditTextWCaption configText;
    /**
     * Assigned in initState; exportToFile stores the written path here so the ExportedTo dialog
     * can show it.
     */
    protected ConfigModel model;

    /**
     * Opens the system picker for any openable document with read access; the pick comes back to
     * onActivityResult under request code 10342.
     */
    public void openDocument()
    {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 10342);
    }

    /**
     * Sends the trimmed field text, encoded as US-ASCII, with command byte 0xF4 to the active
     * device. It then keeps the same trimmed text in calibrationManager.info, so a later
     * updateText shows what was sent. It runs from the Program button or the keyboard Go action.
     */
    public void saveConfig() {
        try {
            String value=configText.getText().toString().trim();
            app.service.deviceListener.sendToActive((byte)0xF4,value.getBytes("US-ASCII"));
            app.service.deviceListener.calibrationManager.info = value;
        } catch (UnsupportedEncodingException e) {
            showErrorMessage(R.string.EncodingToASCIIFailed);
        }
    }


    /**
     * Sends only the command byte 0xF3; the field changes only when updateText runs later, for
     * example from showMessage on field 140.
     */
    public void refresh()
    {
        app.service.deviceListener.sendToActive((byte)0xF3);
    }

    public void resetConfig()
    {
        app.service.deviceListener.sendToActive((byte)0xF5);
    }

    /**
     * The exporter may return no intent, in which case no chooser is shown.
     */
    public void sendReport()
    {
        Intent i=app.service.deviceListener.configExporter.buildConfigEmailIntent();
        if (i!=null)
            startActivity(Intent.createChooser(i,getResources().getText(R.string.SendReport)));
    }

    /**
     * Writes the trimmed field text, not calibrationManager.info, so unsent edits are exported
     * too. A null or empty file name from the exporter skips the whole export with no message.
     */
    public void exportToFile()
    {
        String fileName = app.service.deviceListener.configExporter.buildConfigFileName();
        if (!TextUtils.isEmpty(fileName))
        {
            try
            {
                // The target is the Calibration folder under the app documents path, e.g.
                // documents/Calibration/<fileName>.
                File exportFile=new File(AppUtils.AppPaths.documentsPath() + File.separator + "Calibration", fileName);
                String value=configText.getText().toString().trim();
                byte[] data=value.getBytes("US-ASCII");
                // Only a successful write is scanned for the media index and recorded. The path is
                // stored before the message is raised because the ExportedTo dialog formats
                // model.exportPath.
                if (ParseUtils.writeFileBytes(app,exportFile,data)){
                    ParseUtils.scanMediaFile(app,exportFile);
                    model.exportPath=exportFile.getPath();
                    showErrorMessage(R.string.ExportedTo);
                }
            }
            catch (UnsupportedEncodingException e) {
                showErrorMessage(R.string.EncodingToASCIIFailed);
            }
        }
    }

    public void updateText()
    {
        configText.setText(app.service.deviceListener.calibrationManager.info);
    }

    /**
     * The base handling runs first. Field 140 reloads the text, and field 21 or 22 checks the
     * sensor and raises the disconnect dialog if it is gone.
     */
    @Override
    public void showMessage(IntBitSet fields, Object info) {
        super.showMessage(fields, info);
        if (fields.contains(140))
            updateText();
        if (fields.containsAny(21, 22)) {
            if (!app.service.deviceListener.sensorCalibration.isSensorConnected())
                showErrorMessage(R.string.SensorDisconnected);
        }
    }


    /**
     * Builds the dialog for each id passed to showErrorMessage here; any other id is left to the
     * base class.
     */
    @Override
    protected synchronized void createDialog(int id) {
        switch (id) {
            case R.string.ExportedTo:
                // The ExportedTo string is formatted with the stored path, so the message names
                // the file just written.
                dialog=new OkDialog(context,String.format(getResources().getString(R.string.ExportedTo),model.exportPath)) {
                    @Override
                    public void onDismissed() {
                        ActivityConfig.this.closeDialog();
                    }
                }
               ;
                break;
            case R.string.SensorDisconnected:
                // RECONNECT starts the connection check, passing on the orientation extra (default
                // -1), and its result returns under 10322. DONE closes this screen.
                dialog = new ConfirmationDialog(context, R.string.SensorDisconnected,R.string.RECONNECT,R.string.DONE) {
                    @Override
                    public void onDismissed() {
                        ActivityConfig.this.closeDialog();
                    }
                    @Override
                    public void onNegativeClick() {
                        ActivityConfig.this.finish();
                    }

                    @Override
                    public void onPositiveClick() {
                            ActivityConfig.this.startActivityForResult(new Intent(ActivityConfig.this.context,ActivityConnsCheckCalib.class).putExtra("extra_orientation_fixed_portrait",ActivityConfig.this.getIntent().getIntExtra("extra_orientation_fixed_portrait",-1)),10322);
                    }
                };
                break;
            default:
                super.createDialog(id);
                break;
        }
    }

    @Override
    protected ActivityState createState() {
        return new ConfigModel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        switch (requestCode) {
            // After the connection check, a connected sensor triggers a refresh request; otherwise
            // the screen closes.
            case 10322:
                if (app.service.deviceListener.sensorCalibration.isSensorConnected())
                    refresh();
                else
                    finish();
                return;
            // Reads the picked document into calibrationManager.info and shows it in the field;
            // nothing is sent until saveConfig. Any exception skips the rest of the steps and is
            // ignored, so an earlier failure leaves the stored text unchanged.
            case 10342:
                try {
                    Uri uri=intent.getData();
                    ContentResolver resolver= getContentResolver();
                    // Read permission on the URI is taken for the read and released right after
                    // it.
                    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    BufferedReader input=new BufferedReader(new InputStreamReader(resolver.openInputStream(uri)));
                    StringBuilder s=new StringBuilder();
                    // Only the first line is added without a separator, so newlines go between
                    // lines only: a file "a\nb\n" becomes "a\nb".
                    String l=input.readLine();
                    if (l!=null)
                       s.append(l);
                    while ((l=input.readLine())!=null)
                        s.append('\n').append(l);
                    resolver.releasePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    app.service.deviceListener.calibrationManager.info=s.toString();
                    updateText();
                } catch (Exception e) {
                }
            return;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // When the extra is missing, the default SCREEN_ORIENTATION_UNSPECIFIED (-1) is returned.
        // That -1, like an explicit -1, is replaced by AppUtils.DeviceModeConfig.zero().
        int orientation=getIntent().getIntExtra("extra_orientation_fixed_portrait", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation==-1)
            orientation=AppUtils.DeviceModeConfig.zero();
        setRequestedOrientation(orientation);
        setHeaderTitle(R.string.CONFIGURATION);
        configText = (EditTextWCaption) findViewById(R.id.etConfig);
        if (configText != null) {
            configText.setTypeface(typeface);
            configText.setCaption("");
            // Fills the field from calibrationManager.info when the screen is created.
            updateText();
            // The Go action sends the text just like the Program button.
            configText.setImeOptions(EditorInfo.IME_ACTION_GO);
            configText.setVisibility(View.VISIBLE);
            configText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        saveConfig();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Each button is wired only if the layout contains it.
        Button refreshButton=(Button)findViewById(R.id.buRefresh);
        if (refreshButton != null) {
            refreshButton.setTypeface(typeface);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        Button programButton=(Button)findViewById(R.id.buProgram);
        if (programButton != null) {
            programButton.setTypeface(typeface);
            programButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveConfig();
                }
            });
        }
        Button resetButton=(Button)findViewById(R.id.buReset);
        if (resetButton != null) {
            resetButton.setTypeface(typeface);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetConfig();
                }
            });
        }
        Button sendButton=(Button)findViewById(R.id.buSend);
        if (sendButton != null) {
            sendButton.setTypeface(typeface);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReport();
                }
            });
        }
        Button toFileButton=(Button)findViewById(R.id.buToFile);
        if (toFileButton != null) {
            toFileButton.setTypeface(typeface);
            toFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportToFile();
                }
            });
        }
        Button fromFileButton=(Button)findViewById(R.id.buFromFile);
        if (fromFileButton != null) {
            fromFileButton.setTypeface(typeface);
            fromFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDocument();
                }
            });
        }
    }

    /**
     * The cast expects the base state to be the ConfigModel built by createState.
     */
    @Override
    protected ActivityState initState() {
        model= (ConfigModel) super.initState();
        return model;
    }

    /**
     * Screen state with enabled set on construction; exportPath stays empty until the first
     * successful export.
     */
    public static class ConfigModel extends BatteryWarningActivity.BatteryWarningState {
        String exportPath="";

        public ConfigModel() {
            enabled = true;
        }
    }
}
