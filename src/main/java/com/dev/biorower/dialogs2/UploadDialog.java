/*
 * Lets the user choose between two upload targets, Strava and Tp, and then upload or cancel. The
 * flags start true only for targets not already uploaded. Checkbox changes update the flags and
 * call updateButton() to enable the upload button while at least one is selected. The upload
 * button dismisses the dialog and passes both flags to upload(), which throws unless a subclass
 * overrides it. Cancel only dismisses.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;

public class UploadDialog extends CenteredDialog {
    Button uploadButton;
    /**
     * True means the target is requested when upload() is called.
     */
    boolean uploadStrava, uploadTp;

    // implemented by subclasses
    public void upload(boolean uploadStrava, boolean uploadTp) {
        throw null;
    }

    public UploadDialog(Context context, boolean isStravaUploaded, boolean isTpUploaded) {
        super(context, true, R.layout.dialog_session_upload);

        uploadStrava = !isStravaUploaded;
        uploadTp = !isTpUploaded;

        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setTypeface(typeface);
        }

        CheckBox cbStrava = findViewById(R.id.cbStrava);
        if (cbStrava != null) {
            cbStrava.setTypeface(typeface);
            // Checked before the listener is attached, so this call leaves uploadStrava unchanged.
            // For an already uploaded target, the box is checked and disabled while the flag stays
            // false.
            cbStrava.setChecked(true);

            cbStrava.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    uploadStrava = checked;
                    updateButton();
                }
            });

            cbStrava.setEnabled(!isStravaUploaded);
        }

        CheckBox cbTp = findViewById(R.id.cbTP);
        if (cbTp != null) {
            cbTp.setTypeface(typeface);
            // Same order as for Strava: checking before the listener is attached keeps uploadTp at
            // its starting value.
            cbTp.setChecked(true);

            cbTp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    uploadTp = checked;
                    updateButton();
                }
            });

            cbTp.setEnabled(!isTpUploaded);
        }

        uploadButton = findViewById(R.id.buUpload);
        if (uploadButton != null) {
            uploadButton.setTypeface(typeface);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first, so the dialog is already closed when upload() starts its
                    // work.
                    dismiss();
                    upload(uploadStrava, uploadTp);
                }
            });
        }

        Button buCancel = findViewById(R.id.buCancel);
        if (buCancel != null) {
            buCancel.setTypeface(typeface);
            buCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        show();

    }

    /**
     * Enabled while either flag is true. For example, unchecking Strava while uploadTp is false
     * disables the button.
     */
    public void updateButton() {
        uploadButton.setEnabled(uploadStrava || uploadTp);
    }
}
