/*
 * Edits the connected camera's name, description and thumbnail image, shown in the chicklet view,
 * and writes them back through the inherited settings calls. onCreateView wires the widgets, and
 * refreshView fills them from the stored "info" map unless an image pick is pending.
 * updateButtonState compares the widgets with that map to decide whether Save and Revert are
 * enabled. A picked image stays in the bitmap field until Save hands it to the camera or Revert or
 * a refresh drops it. Save writes the name and description as one "info" map, and once the write
 * completes it renames the camera locally and reloads the data.
 */
package com.renvovex.live.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.FailureAlert;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.ImageView;
import com.renvovex.live.widgets.LimitedEditText;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;

public class InfoSettingsFragment extends SettingsFragment {
    @Override
    protected String[] getFunctions(){
        return new String[]{
                "info"
        };
    }

    /**
     * Set when the image picker is launched so that the next refreshView leaves the picked bitmap
     * and the edited text alone. refreshView clears it again after skipping once.
     */
    private boolean skipRefreshData;

    private ImageView chicklet;
    private EditText cameraName;
    private LimitedEditText cameraDescription;
    private Button saveButton;
    private Button revertButton;
    /**
     * Picked image that is not yet saved. A non-null value counts as an unsaved change in
     * updateButtonState, even when the text matches the stored values.
     */
    private Bitmap bitmap;

    public InfoSettingsFragment() {
        super(R.layout.info_settings_layout);
    }

    /**
     * Enables Save and Revert together only when the name or description text differs from the
     * stored "info" map or a picked image is pending. Both stored strings are compared with
     * equals, so the map has to hold both keys.
     */
    @SuppressWarnings("unchecked")
    void updateButtonState(){
        Map<String, Object> info = (Map<String, Object>)Settings.getValue(settings, "info");
        String name = (String)info.get("INFO_NAME");
        String description = (String)info.get("INFO_DESCRIPTION");
        boolean dataChanged = !name.equals(cameraName.getText().toString()) ||
                             !description.equals(cameraDescription.getText().toString()) ||
                             bitmap != null;
        saveButton.setEnabled(dataChanged);
        revertButton.setEnabled(dataChanged);
    }

    /**
     * Opens the content URI read-only, decodes it and closes the descriptor. A stream that
     * BitmapFactory cannot decode yields null, which becomes an IOException so that the caller
     * shows a failure alert.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        if (image == null)
            throw new IOException("Not an image: " + uri);
        return image;
    }

    /**
     * Request code that ties the picker started from the thumbnail click to the handling in
     * onActivityResult.
     */
    public static final int requestCode_SelectCameraChicket = 1;

    /**
     * Acts only on a successful result for the thumbnail picker. Any other request code, or a
     * cancelled pick, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCode_SelectCameraChicket) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = data.getData();
                try {
                    bitmap = getBitmapFromUri(selectedImageUri);
                    // Images taller than 240 pixels are scaled to height 240 with the aspect ratio
                    // kept: a 640x480 pick becomes 640*240/480 = 320 wide by 240 high. Shorter
                    // images are used as decoded.
                    if (bitmap.getHeight() > 240){
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 240f / bitmap.getHeight()), 240, false);
                    }
                    // Runs after bitmap is set, so the pending image enables Save and Revert.
                    updateButtonState();
                    chicklet.setImageDrawable(new BitmapDrawable(bitmap));
                } catch (IOException e) {
                    e.printStackTrace();
                    FailureAlert.show(getActivity(), e);
                }
            }
        }
    }

    /**
     * Shows the camera's stored thumbnail, or a bundled drawable when the camera returns none.
     * Used on creation, on revert and on refresh.
     */
    private void initChicklet(){
        Drawable chicklet = camera.getChicklet(getActivity());
        if (chicklet != null) {
            this.chicklet.setImageDrawable(chicklet);
        } else {
            this.chicklet.setImageResource(R.drawable.egols_battery);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        chicklet = (ImageView)view.findViewById(R.id.chickletImage);
        chicklet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), requestCode_SelectCameraChicket);
                // Marks the coming refresh to be skipped, so returning from the picker does not
                // wipe the edits in progress.
                skipRefreshData = true;
            }
        });
        initChicklet();

        cameraName = (EditText)view.findViewById(R.id.cameraName);
        cameraName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        cameraName.setSingleLine();
        cameraName.addTextChangedListener(new TextWatcher(){
            // Removes every character that is not an ASCII letter or digit, so "My Cam-1" becomes
            // "MyCam1". The replace runs only when something was removed, because replacing
            // re-enters this callback; on that second pass the text already matches and nothing
            // changes.
            public void afterTextChanged(Editable s) {
                String newLine = "";
                for (int i = 0; i < s.length(); i++) {
                    CharSequence letter = s.subSequence(i, i + 1);
                    if ("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890"
                        .contains(letter)){
                        newLine += letter;
                    }
                }
                if (!s.toString().equals(newLine)){
                    s.replace(0, s.length(), newLine);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit re-checks whether Save and Revert should be enabled.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }
        });

        cameraDescription = (LimitedEditText)view.findViewById(R.id.cameraDescription);
        cameraDescription.setMaxLines(3);
        cameraDescription.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }
        });

        saveButton = (Button)view.findViewById(R.id.save);
        saveButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A pending image is uploaded first and then cleared, so the buttons no longer
                // count it as a change.
                if (bitmap != null){
                    camera.setChicklet(bitmap);
                    bitmap = null;
                }
                // Name and serial are captured into final locals, so the completion callback
                // renames the camera with the values that were sent.
                final String cameraName = InfoSettingsFragment.this.cameraName.getText().toString();
                final String cameraSerial = camera.getSerialNumber();
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("INFO_NAME", cameraName);
                info.put("INFO_DESCRIPTION", cameraDescription.getText().toString());
                // When the write finishes, the camera is renamed under its serial number and the
                // settings are reloaded.
                boolean res = setValue("info", info, new DoneCallback<Map<String, Object>>(){
                    @Override
                    public void onDone(Map<String, Object> result) {
                        Camera.renameCamera(cameraName, cameraSerial);
                        refreshData();
                    }
                }, null);
                // A false result from setValue re-checks the buttons. The bitmap has already been
                // cleared at this point, so only the text decides.
                if (!res){
                    updateButtonState();
                }
            }
        });
        revertButton = (Button)view.findViewById(R.id.revert);
        revertButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Restores the stored text, drops any picked image and puts the camera's thumbnail
                // back. After that nothing differs, so the buttons end up disabled.
                refreshText();
                bitmap = null;
                initChicklet();
                updateButtonState();
            }
        });

        return view;
    }

    /**
     * Copies the stored name and description into the fields. Each setText fires the text
     * watchers, which re-check the button state.
     */
    @SuppressWarnings("unchecked")
    private void refreshText(){
        Map<String, Object> info = (Map<String, Object>)Settings.getValue(settings, "info");
        cameraName.setText((String)info.get("INFO_NAME"));
        cameraDescription.setText((String)info.get("INFO_DESCRIPTION"));
    }

    /**
     * After the base refresh, this either consumes the one-shot skip set by the picker or discards
     * any unsaved image and reloads the text and thumbnail from the settings.
     */
    protected void refreshView() {
        super.refreshView();
        if (skipRefreshData){
             skipRefreshData = false;
        }else{
            bitmap = null;
            refreshText();
            initChicklet();
        }
    }
}
