/*
 * Lets the user choose a firmware file, a device type, a version number and a version text, then
 * uploads them as a FirmwareUploadRequest. Each input is written to the service settings as soon
 * as it changes. The getters read the settings rather than the views, so the form reopens with the
 * last values entered. The upload button disables itself once a request is sent. A message with
 * pattern 71 whose subject is the pending request re-enables the button when that request's state
 * reaches 3 or more.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.FirmwareUploadRequest;
import com.dev.biorower.dialogs2.FileChooserDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.EditTextWCaption;

import java.io.File;

public class ActivityFirmwareUpload extends NoNetworkActivity {

	protected UploadState state;

	/**
	 * Each accessor reads or writes one settings key. The defaults are 50 for the device type, 0
	 * for the version number and an empty string for the texts.
	 */
	public String getFilePath() { return app.service.settings.getString2("firmware_upload_file", ""); }

	public void setFilePath(String value) { app.service.settings.putString("firmware_upload_file", value); }

	public int getDeviceType() { return app.service.settings.getInt2("firmware_upload_device_type", 50); }

	public void setDeviceType(int value) { app.service.settings.putInt("firmware_upload_device_type", value); }

	public int getVersionNumber() { return app.service.settings.getInt2("firmware_upload_version", 0); }

	public void setVersionNumber(int value) { app.service.settings.putInt("firmware_upload_version", value); }

	public String getVersionText() { return app.service.settings.getString2("firmware_upload_version_text", ""); }

	public void setVersionText(String value) { app.service.settings.putString("firmware_upload_version_text", value); }

	@Override
	public void showMessage(IntBitSet pattern, Object subject) {
		super.showMessage(pattern, subject);

		if (pattern.contains(71)) {
			if (subject != null) {
				// The button is re-enabled only for the pending request, and only once its state
				// is 3 or higher. The version-updated dialog also requires the state to be exactly
				// 3 and the priority to be 1.
				if (state.pendingRequest == subject && state.pendingRequest.request.getState() >= 3) {
					Button uploadButton = (Button) findViewById(R.id.buUpload);
					if (uploadButton != null) {
						uploadButton.setEnabled(true);
					}
					if (state.pendingRequest.request.getState() == 3 && state.pendingRequest.request.priority == 1) {
						openDialog(R.string.FirmwareVersionUpdated);
					}
				}
			}
		}
	}

	@Override
	protected ActivityState createState() {

		return new UploadState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_upload);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Spinner spinner = (Spinner) findViewById(R.id.spDevice);
		if (spinner != null) {

			// Every row reports the id 50, so onItemSelected stores 50 as the device type
			// whichever row is picked.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.list_item_file_chooser) {
				@Override
				public long getItemId(int position) {
					return 50;
				}
			};

			adapter.add(getResources().getString(R.string.Biorower));
			spinner.setAdapter(adapter);
			// The stored type becomes a row index by subtracting 50. The default of 50 selects row
			// 0, the only row added.
			spinner.setSelection(getDeviceType() - 50);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

					setDeviceType((int) l);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					;
				}
			});
		}

		final EditTextWCaption versionNumberEdit = (EditTextWCaption) findViewById(R.id.etVersionNumber);
		if (versionNumberEdit != null) {
			versionNumberEdit.setText((String.valueOf(getVersionNumber())));
			versionNumberEdit.setTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {

					// Text that does not parse as an int is saved as version 0. For example, "12a"
					// or an empty field both store 0.
					int version = 0;
					try {
						version = Integer.parseInt(versionNumberEdit.getText().toString());
					}
					catch (Exception exc) {}
					setVersionNumber(version);
				}
			});
		}

		final EditTextWCaption versionTextEdit = (EditTextWCaption) findViewById(R.id.etVersionText);
		if (versionTextEdit != null) {
			versionTextEdit.setText(getVersionText());
			versionTextEdit.setTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {

					// The raw text is saved on every edit, including when the field is empty.
					setVersionText(versionTextEdit.getText().toString());
				}
			});
		}

		final TextView view = (TextView) findViewById(R.id.tvFirmwareFileDisplay);
		if (view != null) {
			view.setText(getFilePath());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {

					// The chosen file's path is both shown in the view and saved, so it survives
					// the next launch.
					FileChooserDialog dialog = new FileChooserDialog(context, R.string.SelectFirmwareFile, null);
					dialog.setOnFileSelectedListener(new FileChooserDialog.OnFileSelectedListener() {
						@Override
						public void onFileSelected(File file) {

							String path = file.getPath();
							view.setText(path);
							setFilePath(path);
						}
					});
					dialog.show();
				}
			});
		}

		final Button button = (Button) findViewById(R.id.buUpload);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// payload stays null when no path is set or the read throws. A null or empty
					// payload sends nothing and leaves the button enabled.
					byte[] payload = null;
					if (!TextUtils.isEmpty(getFilePath())) {
						try {
							payload = ParseUtils.readFileBytes(getFilePath());
						}
						catch (Exception exc) {

							exc.printStackTrace();
						}
					}

					if (payload != null && payload.length > 0) {

						// The request is built from the values stored in settings, which the
						// listeners above keep in step with the views.
						FirmwareUploadRequest req = new FirmwareUploadRequest(context, getDeviceType(), getVersionNumber(), getVersionText(), payload);

						// The button is disabled only when sendRequest returns a request.
						// showMessage enables it again once that request finishes.
						if (sendRequest(req, 12000, 0) != null) {
							button.setEnabled(false);
						}
					}
				}
			});
		}
	}

	@Override
	protected ActivityState initState() {
		state = (UploadState) super.initState();
		return state;
	}

	/**
	 * Adds nothing to NoNetworkState. createState returns an instance of it, and initState casts
	 * to it.
	 */
	public static class UploadState extends NoNetworkState {

	}
}
