/*
 * Shows the files stored on a camera as a thumbnail grid, and lets the user filter them, open one
 * in a viewer, or select several and delete them. The camera comes from the serial number passed
 * in the launching intent. onStart calls reloadContents, which fetches the file list into
 * contents. dataSetChanged then filters it into filteredContents, which is the array the grid
 * adapter reads. Selection mode is on exactly when btSelectMode is hidden; during it,
 * selectedContents maps grid positions to delete URIs until commitDeletBatch sends them and
 * reloads. The camera listener is added in onResume and removed in onPause, and a disconnect
 * closes the activity.
 */
package com.renvovex.live.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.net.AsyncHttpDelete;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.Formatting;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.Widgets;
import com.renvovex.live.widgets.ImageView;
import com.renvovex.live.widgets.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.joda.time.DateTime;

public class GalleryActivity extends RenvoVexActivity implements Camera.Listener {
    private Camera camera;
    /**
     * Raw list from the camera's "contents" request. Each element is cast to a Map holding "path"
     * (String), "createTime" (seconds, as a boxed Long) and "size" (boxed Long). Any other element
     * type throws ClassCastException when read.
     */
    private List<Object> contents;
    /**
     * Array snapshot of the contents that pass the current filter. Grid positions index into this
     * array, not into contents.
     */
    private Object[] filteredContents;
    /**
     * Non-null only between enableSelectionMode and disableSelectionMode. Keys are positions in
     * filteredContents, so the filters are cleared and locked while it exists, keeping those
     * positions stable.
     */
    private SparseArray<String> selectedContents;
    private GridView gridView;
    private BaseAdapter gridViewAdapter;
    private ProgressBar loadingSpinner;
    private ImageButton btShowPhotos;
    private ImageButton btShowVideos;
    private ImageButton btSelectMode;
    private ImageButton btShare;
    private ImageButton btCommitDelete;
    private ImageButton btCloseSelectionMode;
    /**
     * Picks a coarser pattern the older the date is, measured against the current time. For a date
     * three days ago, one day later is still in the past but one week later is in the future, so
     * the weekday form "EEE h:mma" is used. Future dates fall into the first branch.
     */
    private String getDateString(Date d) {
        DateTime dateTime = new DateTime(d);
        DateTime oneDayLater = dateTime.plusDays(1);
        DateTime oneWeekLater = dateTime.plusWeeks(1);
        DateTime oneYearLater = dateTime.plusYears(1);
        DateTime now = new DateTime();
        String dateFormat;
        if (oneDayLater.isAfter(now)) {
            dateFormat = "h:mm:ssa";
        } else if (oneWeekLater.isAfter(now)) {
            dateFormat = "EEE h:mma";
        }
        else if (oneYearLater.isAfter(now)) {
            dateFormat = "MMM d h:mma";
        }
        else {
            dateFormat = "MMM d y";
        }
        // The formatter uses the default locale and time zone and is built fresh on every call.
        SimpleDateFormat printer =
                new SimpleDateFormat(dateFormat);
        return printer.format(d);
    }

    private String getItemPath(int position) {
        // The position must be valid in filteredContents, otherwise the array access throws.
        return (String) ((Map<String,Object>)filteredContents[position]).get("path");
    }

    private String getItemTimestamp(int position) {
        // Uses toString, so any numeric type for createTime works here. The string goes into the
        // thumbnail URL.
        return ((Map<String, Object>) filteredContents[position]).get("createTime").toString();
    }
    private String getItemDateString(int position) {
        Map<String, Object> item = (Map<String, Object>) filteredContents[position];
        Calendar calendar = Calendar.getInstance();
        // createTime is in seconds and Calendar wants milliseconds, so 60 becomes 60000. The
        // (long) cast unboxes, so an Integer value would throw ClassCastException.
        calendar.setTimeInMillis((long)item.get("createTime")*1000);
        return getDateString(calendar.getTime());
    }

    private String getItemSizeString(int position) {
        Map<String, Object> item = ((Map<String, Object>) filteredContents[position]);
        long size = (long)item.get("size");
        return Formatting.readableFileSize(size);
    }
    /**
     * Clears both filter toggles and re-filters, so afterwards filteredContents holds every entry
     * of contents.
     */
    private void unselectFiters() {
        if (btShowPhotos.isSelected()) {
            btShowPhotos.setSelected(false);
        }
        if (btShowVideos.isSelected()) {
            btShowVideos.setSelected(false);
        }

        dataSetChanged();
    }

    private void setFilterButtonsEnabled(boolean enabled) {
        btShowPhotos.setEnabled(enabled);
        btShowVideos.setEnabled(enabled);
    }
    /**
     * Toggles the photo filter and rebuilds the filtered array straight away.
     */
    private void photoButtonClick() {
        if (btShowPhotos.isSelected()) {
            btShowPhotos.setSelected(false);
        }
        else {
            btShowPhotos.setSelected(true);
        }
        dataSetChanged();
    }

    /**
     * Toggles the video filter and rebuilds the filtered array straight away.
     */
    private void videoButtonClick() {
        if (btShowVideos.isSelected()) {
            btShowVideos.setSelected(false);
        }
        else {
            btShowVideos.setSelected(true);
        }
        dataSetChanged();
    }

    /**
     * Returns to browsing mode. The null check lets this run even when selection mode was never
     * entered. Dropping selectedContents to null is what hides every checkmark on the next redraw.
     */
    private void disableSelectionMode() {
        btSelectMode.setVisibility(View.VISIBLE);
        btCloseSelectionMode.setVisibility(View.GONE);
        setFilterButtonsEnabled(true);
        if (selectedContents != null) {
            btCommitDelete.setEnabled(false);
            selectedContents.clear();
            selectedContents = null;
        }

        gridViewAdapter.notifyDataSetChanged();
    }

    /**
     * selectedContents is created before unselectFiters, because unselectFiters triggers a redraw
     * whose getView reads it. The filters are then cleared and disabled so the grid shows all
     * files at fixed positions while items are picked.
     */
    private void enableSelectionMode() {
        btSelectMode.setVisibility(View.GONE);
        btCloseSelectionMode.setVisibility(View.VISIBLE);
        selectedContents = new SparseArray<String>();
        unselectFiters();
        setFilterButtonsEnabled(false);
        btCommitDelete.setEnabled(true);
        gridViewAdapter.notifyDataSetChanged();
    }

    /**
     * The count is captured before the request, because the callback clears selectedContents
     * before checking it. The SparseArray of delete URIs is handed to AsyncHttpDelete together
     * with this activity and a progress message.
     */
    private void commitDeletBatch() {
        final int selectionCount = selectedContents.size();
        new AsyncHttpDelete(camera.getThumbnailUpdateUri()).execute(selectedContents,  new AsyncHttpDelete.OnHttpDeleteResult() {

            @Override
            public void onComplete(int successCount, int failCount, int cancelCount) {
                // selectedContents may be null here if selection mode was closed while the request
                // was running.
                if (selectedContents != null) {
                    selectedContents.clear();
                }
                reloadContents();

                // No items selected gives the nothing-selected note. Only an all-success run with
                // at least one success counts as success; for example, 2 successes and 1 failure
                // shows the abnormal message.
                if (selectionCount == 0) {
                    NotificationDialog.show(GalleryActivity.this, R.string.nothingWasSelected);
                } else if (failCount == 0 && cancelCount == 0 && successCount != 0) {
                    NotificationDialog.show(GalleryActivity.this, R.string.deletingCompletedSuccessfully);
                } else {
                    NotificationDialog.show(GalleryActivity.this, R.string.deletingCompletedUbnormally);
                }
            }
        }, GalleryActivity.this, getResources().getString(R.string.deletingFromTheCamera));

    }
    /**
     * Tapping a cell toggles its selection. Adding a cell stores the camera's delete URI for its
     * path under the grid position, and the redraw shows or hides its checkmark.
     */
    private void onGridItemSelected(FrameLayout view, int position) {
        if (selectedContents.indexOfKey(position) >= 0) {
            selectedContents.remove(position);
        }
        else {
            String path = getItemPath(position);
            selectedContents.put(position, camera.getDeleteUri(path));
        }

        gridViewAdapter.notifyDataSetChanged();

    }

    /**
     * Passes the viewer and full-size URIs, the path, the formatted date and size, and the camera
     * serial number to ViewerActivity.
     */
    private void onGridItemOpenPressed(View view, int position) {
       String path = getItemPath(position);
       String uri = camera.getViewerUri(path);
       String fullSourceUri = camera.getFullSourceUri(path);

        Intent intent = new Intent(this, ViewerActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("fullSourceUri", fullSourceUri);
        intent.putExtra("path", path);
        intent.putExtra("timestamp", getItemDateString(position));
        intent.putExtra("size", getItemSizeString(position));
        intent.putExtra("serialNumber", camera.getSerialNumber());

        // The viewer scales up from the tapped cell, starting at its top-left corner and at its
        // full measured size.
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getMeasuredWidth(), view.getMeasuredHeight());

        startActivity(intent, options.toBundle());
    }

    private void enableControls() {
        // Selection mode keeps the filter buttons locked (see enableSelectionMode).
        setFilterButtonsEnabled(selectedContents == null);
        btSelectMode.setEnabled(true);

    }
    /**
     * Used while a reload is running; the delete and close-selection buttons are left as they are.
     */
    private void disableControls() {
        btShowPhotos.setEnabled(false);
        btShowVideos.setEnabled(false);
        btSelectMode.setEnabled(false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a serial number the activity finishes before setContentView, so no view or
        // camera field is ever set.
        String serialNumber = getIntent().getStringExtra("serialNumber");
        if (serialNumber == null) {
            finish();
            return;
        }
        camera = Camera.get(serialNumber);
        setContentView(R.layout.gallery_layout);

        loadingSpinner= (ProgressBar)findViewById(R.id.loadingSpinner);
        btShowPhotos = (ImageButton)findViewById(R.id.showPhotos);
        btShowPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoButtonClick();
            }
        });

        btShowVideos = (ImageButton)findViewById(R.id.showVideos);
        btShowVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoButtonClick();
            }
        });
        btSelectMode = (ImageButton)findViewById(R.id.selectmode);
        btSelectMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableSelectionMode();
            }
        });

        btShare = (ImageButton)findViewById(R.id.share);
        // The share button is hidden and gets no click handler.
        btShare.setVisibility(View.GONE);


        btCommitDelete = (ImageButton)findViewById(R.id.commitDelete);
        // Stays disabled until enableSelectionMode turns it on.
        btCommitDelete.setEnabled(false);
        btCommitDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commitDeletBatch();
            }
        });

        btCloseSelectionMode = (ImageButton)findViewById(R.id.hide);
        btCloseSelectionMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableSelectionMode();
            }
        });

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
                // btSelectMode is visible only outside selection mode, so there a tap opens the
                // viewer; otherwise a tap toggles the cell's selection.
                if (btSelectMode.getVisibility() == View.VISIBLE) {
                    onGridItemOpenPressed(view, position);
                }
                else {
                    onGridItemSelected((FrameLayout)view, position);
                }
            }
        });


        gridViewAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Before the first load completes, filteredContents is null and the grid shows no
                // cells.
                return filteredContents == null ? 0 : filteredContents.length;
            }
            @Override
            public Object getItem(int position) {
                return filteredContents[position];
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                FrameLayout view;
                // A new cell is built only when there is no recycled view. Its children are found
                // again by their tags below, so those tag strings must match.
                if (convertView == null) {
                    view = new FrameLayout(GalleryActivity.this);
                    // The cell size comes from the grid's size at the time the view is built: a
                    // 900x600 grid gives 300x300 cells, about three columns by two rows on screen.
                    int thumbnailWidth = gridView.getWidth()/3;
                    int thumbnailHeight = gridView.getHeight()/2;
                    view.setLayoutParams(new AbsListView.LayoutParams(thumbnailWidth, thumbnailHeight));

                    ImageView imageView = new ImageView(GalleryActivity.this);

                    imageView.setTag("imageView");
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setPadding(16, 16, 16, 16);
                    view.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                    ImageView imageCheckedView = new ImageView(GalleryActivity.this);
                    imageCheckedView.setTag("imageCheckedView");
                    imageCheckedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The checkmark is tinted white from its mask and starts hidden.
                    imageCheckedView.setImageBitmap(Widgets.makeBitMapFromMaskWithColor(getResources().getDrawable(R.drawable.checkmark), getResources().getColor(R.color.white)));
                    FrameLayout.LayoutParams checkmarkLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageCheckedView.setVisibility(View.INVISIBLE);
                    checkmarkLayoutParams.gravity = Gravity.CENTER;
                    view.addView(imageCheckedView, checkmarkLayoutParams);


                    TextView textView = new TextView(GalleryActivity.this);
                    textView.setBackgroundResource(R.color.translucentBlack);
                    textView.setTextSize(20);
                    textView.setPadding(4, 4, 4, 4);
                    textView.setTag("textView");
                    textView.setGravity(Gravity.CENTER);
                    FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    view.addView(textView,textLayoutParams);

                    // Overlay inset 8 px from the cell edges; its border background is chosen per
                    // mode below.
                    ImageView borderImageView = new ImageView(GalleryActivity.this);
                    borderImageView.setTag("borderImageView");

                    FrameLayout.LayoutParams borderImageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    borderImageLayoutParams.setMargins(8, 8,8, 8);

                    view.addView(borderImageView, borderImageLayoutParams);

                }
                else {
                    view = (FrameLayout)convertView;
                }

                ImageView imageView = (ImageView) view.findViewWithTag("imageView");
                ImageView borderImageView = (ImageView) view.findViewWithTag("borderImageView");
                TextView textView = (TextView) view.findViewWithTag("textView");
                ImageView checkmarkView = (ImageView) view.findViewWithTag("imageCheckedView");


                final String path = getItemPath(position);
                final String timestamp = getItemTimestamp(position);
                // The thumbnail URL is built from the file path and its createTime.
                String uri = camera.makeCGIUrl("thumb", new HashMap<String, String>() {{ put("path", path); put("timestamp", timestamp); }}, false);
                imageView.setImage(uri);

                // Every cell gets a border in selection mode and none while browsing.
                if (btSelectMode.getVisibility() == View.VISIBLE) {
                    borderImageView.setBackgroundResource(0);
                }
                else {
                    borderImageView.setBackgroundResource(R.drawable.border);
                }

                // Both branches set visibility because recycled views may still show a previous
                // item's checkmark.
                if (selectedContents != null && selectedContents.indexOfKey(position) >= 0) {
                    checkmarkView.setVisibility(View.VISIBLE);
                }
                else {
                    checkmarkView.setVisibility(View.INVISIBLE);
                }
                textView.setText(getItemDateString(position));
                return view;
            }
        };

        gridView.setAdapter(gridViewAdapter);


    }



    /**
     * Builds a fresh array from contents using the current filter buttons, then redraws the grid.
     * contents must be non-null; Collections2.filter throws on a null collection. Its result is a
     * live view, so toArray takes a fixed snapshot.
     */
    private void dataSetChanged() {

        filteredContents = Collections2.filter(contents, new Predicate<Object>() {
            @Override
            public boolean apply(Object o) {
                boolean result;
                // Neither button selected shows everything. Only btShowPhotos selected keeps paths
                // ending in ".JPG", only btShowVideos selected keeps ".MP4", and both selected
                // show nothing. The match is case-sensitive.
                if (!btShowPhotos.isSelected() && !btShowVideos.isSelected()) {
                    result = true;
                }
                else {
                    String path = (String) ((Map<String, Object>) o).get("path");
                    if (!btShowPhotos.isSelected()) {
                        result = path.endsWith(".MP4");
                    } else if (!btShowVideos.isSelected()) {
                        result = path.endsWith(".JPG");
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        }).toArray();

        gridViewAdapter.notifyDataSetChanged();

    }

    /**
     * Locks the filter and select buttons while the camera's "contents" list is fetched. Only a
     * done callback is registered, so the spinner is hidden and the controls re-enabled only when
     * the request succeeds.
     */
    private void reloadContents() {

        disableControls();

        AsyncOperation<List<Object>> op = camera.cgiGet("contents", null, false, List.class);
        op.onDone(new DoneCallback<List<Object>>() {

            @Override
            public void onDone(List<Object> result) {
                contents = result;

                dataSetChanged();
                loadingSpinner.setVisibility(View.INVISIBLE);

                enableControls();

                // If no files remain after a reload during selection mode, selection mode is left
                // so the user is not stuck in it over an empty grid.
                if (contents.size() == 0 && selectedContents != null) {
                    disableSelectionMode();
                }
            }
        });


    }
   /**
    * Runs on every start, so returning from the viewer also fetches the list again.
    */
   @Override
   protected void onStart() {
       super.onStart();
       reloadContents();
   }
   @Override
    protected void onPause() {
       super.onPause();
       camera.removeListener(this);
    }
    @Override
    protected void onResume() {
       super.onResume();
       camera.addListener(this);
        // A camera that disconnected while this activity was paused sent no event, so the
        // connection is checked again here.
        if (!camera.isConnected()) {
            this.finish();
        }
    }
    /**
     * Closes the gallery on any disconnect, whatever cleanDisconnect says.
     */
    public void onCameraDisconnected(Camera camera, boolean cleanDisconnect) {
        finish();
    }

    /**
     * The gallery does not use the stream, so this callback does nothing.
     */
    @Override
    public void onCameraStreamReady(String streamUri) {
    }

    /**
     * Status updates do not affect the gallery, so this callback does nothing.
     */
    @Override
    public void onStatusUpdated(Camera.Status status) {
    }

}
