/*
 * Lets the user change or remove their profile picture and then save it. onResume copies the
 * current user's status into a UserAccount kept in UserPicState, which is edited only locally. The
 * remove, camera and gallery buttons change that copy's avatarUri, and the two pickers report back
 * through onActivityResult. The SAVE control added in setupViews calls uploadPicture, which sends
 * a UserPicSetRequest. showMessage then follows the set request with a UserPicGetRequest and
 * closes the screen once that completes.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.api.request.UserPicGetRequest;
import com.dev.biorower.api.request.UserPicSetRequest;
import com.dev.biorower.util.IntBitSet;

import java.io.File;

public class ActivityUserPicEdit extends NoNetworkActivity {

    /**
     * pendingLoad makes onResume build the working user once, user is that editable copy, and
     * changed decides whether SAVE uploads or just leaves.
     */
    public static class UserPicState extends NoNetworkState {
        boolean pendingLoad;
        UserAccount user;
        boolean changed;

        public UserPicState() {
            initialized = true;
            reset();
        }

        public void reset() {
            pendingLoad = true;
            user = null;
            changed = false;
        }
    }

    protected UserPicState state;

    Button removeButton;
    Button takePhotoButton;
    Button selectButton;
    ImageView pictureView;

    public void updatePicture() {
        if(state.user != null && state.user.avatarUri != null) {
            // ImageView skips reloading when given a URI equal to its current one, so clearing it
            // first forces a fresh load of a newly saved or picked image.
            pictureView.setImageURI(null);
            pictureView.setImageURI(state.user.avatarUri);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            pictureView.setImageResource(R.drawable.png_user_d);
            removeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // When the save control is shown, the centre background is re-anchored to sit left of it
        // instead of whatever it was left of before.
        View v = findViewById(R.id.vCenterBgd);
        LinearLayout lyOk = findViewById(R.id.lySignIn);
        TextView tvOk = findViewById(R.id.tvSignIn);
        ImageView ivOk = findViewById(R.id.ivSignIn);
        // If the layout lacks any of the three save views, no save control appears and
        // uploadPicture cannot be reached from here.
        if(lyOk != null && tvOk != null && ivOk != null) {
            lyOk.setVisibility(View.VISIBLE);
            tvOk.setTypeface(typeface);
            lyOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadPicture();
                }
            });
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
            p.removeRule(RelativeLayout.LEFT_OF);
            p.addRule(RelativeLayout.LEFT_OF, R.id.lySignIn);
            ivOk.setImageResource(R.drawable.png_ok);
            tvOk.setText(R.string.SAVE);
        }
    }

    /**
     * Resetting sets pendingLoad again and drops the edit, so a later onResume using this state
     * reloads the user instead of showing discarded changes.
     */
    public void discardAndFinish() {
        state.reset();
        finish();
    }
    /**
     * With no change, the screen closes without a request. A removed picture uploads with a null
     * file. A chosen picture's content URI is first resolved to a filesystem path through the
     * MediaStore DATA column. Any exception during that lookup leaves the screen open with nothing
     * sent.
     */
    public void uploadPicture() {
        if(state.changed) {
            try {
                if(state.user.avatarUri != null) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    CursorLoader cl = new CursorLoader(context, state.user.avatarUri, filePathColumn, null,null,null);
                    // loadInBackground runs the query directly on the calling thread here.
                    Cursor cursor = cl.loadInBackground();
                    cursor.moveToFirst();
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                    sendRequest(new UserPicSetRequest(context, state.user, new File(filePath)), 12_000, 0);
                } else {
                    sendRequest(new UserPicSetRequest(context, state.user, null), 12_000, 0);
                }
            }catch (Exception e) {
            }
        } else discardAndFinish();
    }

    /**
     * Only the local copy changes; nothing reaches the server until SAVE.
     */
    public void removePicture() {
        state.user.avatarUri = null;
        updatePicture();
        state.changed = true;
    }

    /**
     * The two request codes let onActivityResult tell a gallery pick from a camera capture. This
     * method is wired to the select button and opens the gallery picker.
     */
    private static final int SELECT_PHOTO = 10331;
    public void takePhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    private static final int TAKE_PHOTO = 10332;
    public void takePhotoIntent() {
        Intent cameraPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraPhotoIntent, TAKE_PHOTO);
    }

    @Override
    public void showMessage(IntBitSet message, Object data) {
        super.showMessage(message, data);
        // Only completion of the request this screen is waiting on matters: data must be that
        // exact pending object, and its state must be at least 3. A set request ending in state 3
        // with priority 1 triggers a get request for the current user's status. A get request
        // ending the same way closes the screen.
        if(message.contains(71)) {
            if(data == null || state.pendingRequest != data || state.pendingRequest.request.getState() < 3)
                return;

            if(state.pendingRequest.request.getClass() == UserPicSetRequest.class) {
                if(state.pendingRequest.request.getState() == 3) {
                    if(state.pendingRequest.request.priority == 1)
                        sendRequest(new UserPicGetRequest(context, app.service.currentUser.status), 12_000, 0);
                }
            } else if(state.pendingRequest.request.getClass() == UserPicGetRequest.class) {
                if(state.pendingRequest.request.getState() == 3)
                    if(state.pendingRequest.request.priority == 1)
                        discardAndFinish();
            }
        }
    }

    @Override
    protected ActivityState createState() {
        return new UserPicState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case SELECT_PHOTO: {
                if(resultCode == RESULT_OK) {
                    // The picked content URI is stored as-is and is resolved to a file path only
                    // when SAVE is pressed.
                    state.user.avatarUri = data.getData();

                    updatePicture();
                    state.changed = true;
                }
            } break;
            case TAKE_PHOTO: {
                if(resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // The captured image is added to MediaStore so SAVE can resolve and upload it.
                    Bitmap photo = (Bitmap)data.getExtras().get("data");
                    // The thumbnail bitmap is saved into MediaStore to obtain a URI. If
                    // insertImage returns null, the previous picture and the changed flag stay
                    // untouched.
                    String url = photo == null ? null : MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
                    if(url != null) {
                        state.user.avatarUri = Uri.parse(url);
                        updatePicture();
                        state.changed = true;
                    }
                }
            } break;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back discards the edit without uploading.
        state.reset();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pic_edit);
        setHeaderTitle(R.string.PROFILEPICTURE);
        pictureView = (ImageView)findViewById(R.id.ivUserPic);
        removeButton = (Button)findViewById(R.id.buRemove);
        takePhotoButton = (Button)findViewById(R.id.buTakePhoto);
        selectButton = (Button)findViewById(R.id.buSelect);

        removeButton.setTypeface(typeface);
        takePhotoButton.setTypeface(typeface);
        selectButton.setTypeface(typeface);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePicture();
            }
        });
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoIntent();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after returning from a picker. Clearing pendingLoad the first time
        // stops that later resume from rebuilding the user and wiping the chosen picture. A
        // missing or failed current user closes the screen instead.
        if(state.pendingLoad) {
            DeviceStatusChecker dsc = app.service.currentUser;
            if(dsc == null || !dsc.isNotFailed()) {
                discardAndFinish();
            } else {
                state.pendingLoad = false;
                state.user = new UserAccount(app.service.currentUser.status);
                updatePicture();
            }
        }
    }

    @Override
    protected ActivityState initState() {
        // The cast relies on createState returning a UserPicState.
        state = (UserPicState)super.initState();
        return state;
    }
}
