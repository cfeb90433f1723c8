/*
 * Shows the cameras known to the static Camera registry as a grid, and switches between a
 * "searching" indicator, a "not connected" notice and a "No Cameras Detected" dialog depending on
 * Wi-Fi and camera count. refresh() ties these together: it runs on resume and on each Wi-Fi
 * change reported by WiFiStateController, updates the indicators, arms or cancels a one-shot
 * 20-second timer whose task shows the dialog, and tells the adapter to redraw. The adapter reads
 * Camera.count() and Camera.get() live, so the grid always follows the registry. A bright-screen
 * wake lock and Wi-Fi control are held only between onResume and onPause.
 */
package com.renvovex.live.activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.camera.Configurator;
import com.renvovex.live.fragments.DiagnosticsDialogFragment;
import com.renvovex.live.net.NetDetector;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.WiFiStateController;
import com.renvovex.live.util.Widgets;
import com.renvovex.live.widgets.ImageView;
import com.renvovex.live.widgets.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Home Screen activities is the main launch screen for the
 * application.  It displays a grid of connected cameras.  The camera
 * activity gets launched from here.
 */
public class HomeActivity extends RenvoVexActivity{
	private static final long TIME_TO_CAMERA_SEARCH_MS  = 20000; // delay before the "No Cameras Detected" dialog is shown
    /**
     * Null means no search timeout is pending; it is only set or cleared under synchronized(this),
     * and the null check in activateSearchTimer keeps at most one timer alive.
     */
    private volatile Timer cameraSearchTimer;

    /**
     * Created once in onCreate, acquired in onResume and released in onPause, so the screen is
     * kept bright only while this activity is in front.
     */
    private PowerManager.WakeLock wakeLock;

    private GridView gridView;
    private BaseAdapter gridViewAdapter;

    /**
     * Kept so that a new fade can cancel one that is still running before it starts.
     */
    private AlphaAnimation searchingForCamerasAnimation = null;
    private View searching  = null;
    private View notConnected = null;

    private WiFiStateController wifiStateController;

    /**
     * Null or the last dialog shown; showNoCameraDialog uses isShowing so dialogs never stack.
     */
    private AlertDialog noCameraDialog;
    
    public Configurator configurator;

    /**
     * Shows the "No Cameras Detected" dialog if we don't have a dialog being shown already.
     */
    private void showNoCameraDialog() {
        if ((noCameraDialog == null) || !noCameraDialog.isShowing()) {
            // A dialog the user already dismissed is not reused; a new one replaces it.
            noCameraDialog = NotificationDialog.show(HomeActivity.this,
                                                     R.string.noCamerasDetected,
                                                     R.string.notConnnectedToWiFiMessage,
                                                     new View.OnClickListener() {
                                                         public void onClick(View v) {
                                                             // Cancel must come first because activateSearchTimer
                                                             // does nothing while a timer is set; this restarts
                                                             // the full 20-second wait, and if cameras have
                                                             // appeared by now no timer is armed.
                                                             cancelSearchTimer();
                                                             activateSearchTimer();
                                                         }
                                                     });
        }
    }

    /**
     * Hides the "No Cameras Detected" dialog if it is being displayed.
     */
    private void hideNoCameraDialog() {
        if (noCameraDialog != null) {
            noCameraDialog.dismiss();
            noCameraDialog = null;
        }
    }

    private void createWakeLock() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
    }

    /**
     * Removes the diagnostics dialog fragment if shown, otherwise goes back.
     */
    @Override
    public void onBackPressed() {
        // remove() reporting true means a diagnostics fragment was closed, which consumes the
        // press and keeps this activity open.
        if (!DiagnosticsDialogFragment.remove())
        {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void showSearchingForCameras(final boolean show) {
        // Animates only when the request changes the state: show=true with the view INVISIBLE
        // gives !(true ^ true) = true, while show=true with it already VISIBLE gives !(false ^
        // true) = false, so nothing happens.
        if (!((searching.getVisibility() == View.INVISIBLE) ^ show)) {
            if (searchingForCamerasAnimation != null) {
                searchingForCamerasAnimation.cancel();
            }
            // Fades alpha 0 to 1 when showing and 1 to 0 when hiding; setFillAfter keeps the end
            // alpha after the 500 ms run.
            searchingForCamerasAnimation = new AlphaAnimation((show)?0:1, (show)?1:0);
            searchingForCamerasAnimation.setDuration(500);
            searchingForCamerasAnimation.setFillAfter(true);
            searchingForCamerasAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    searching.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only after a fade-out ends, so the visibility test at the
                    // top reflects the finished state.
                    if (!show) {
                        searching.setVisibility(View.INVISIBLE);
                    }

                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            searching.startAnimation(searchingForCamerasAnimation);
        }
    }

    /**********************************************************************************************
     * Activity Life Cycle Methods
     *********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each Wi-Fi state change reported by the controller re-runs refresh().
        wifiStateController = new WiFiStateController(this, new Runnable() {
            @Override
            public void run() {
                // when wifi state changes...
                refresh();
            }
        });


        createWakeLock();
        
        setContentView(R.layout.home_layout);
        searching = findViewById(R.id.searching);
        // Must start INVISIBLE for the XOR test in showSearchingForCameras, so the first "show"
        // fades in; the real state is set by refresh() on resume.
        searching.setVisibility(View.INVISIBLE);
        notConnected = findViewById(R.id.notConnected);
        notConnected.setVisibility(View.GONE);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the adapter's getItem, i.e. Camera.get(position).
                    final Camera camera = (Camera)parent.getItemAtPosition(position);
                    Log.i("renvovex", "Tapped: " + camera.getName());

                    if(camera.isConnected()) {
                        Intent intent = new Intent(HomeActivity.this, CameraActivity.class);
                        intent.putExtra("serialNumber", camera.getSerialNumber());
                        // The camera screen scales up from the tapped tile's bounds and receives
                        // the camera by serial number only.
                        ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                        startActivity(intent, opts.toBundle());
                    } else {
                        // A disconnected camera cannot be opened; the only action offered is
                        // forgetting it.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                        builder.setMessage(R.string.cannotConnectToCamera);
                        builder.setPositiveButton(R.string.forgetCamera, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Camera.forgetCamera(camera);
                            }
                        });
                        builder.show();
                    }
                }
            }
        );
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                GridView gridView = (GridView) view;
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                final Camera camera = (Camera)gridView.getItemAtPosition(info.position);
                // Long-press menu items for the pressed camera are supplied by
                // DiagnosticsDialogFragment.
                DiagnosticsDialogFragment.populateContextMenu(HomeActivity.this, contextMenu, camera);
            }
        });

        gridViewAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return Camera.count();
            }

            @Override
            public Object getItem(int position) {
                return Camera.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;  // not needed
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout view;

                // New tiles are inflated and styled once (white-tinted cloud icon, transparent
                // text background, asset font); recycled tiles keep that styling, so only
                // per-camera fields are set below.
                if (convertView == null) {
                     LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    view = (FrameLayout)inflater.inflate(R.layout.camera_item_layout, null);

                    ImageView cloudView = (ImageView)view.findViewWithTag("cloudView");
                    Bitmap cloudBitmap = Widgets.makeBitMapFromMaskWithColor(HomeActivity.this.getResources().getDrawable(R.drawable.cloud), HomeActivity.this.getResources().getColor(R.color.white));
                    cloudView.setImageDrawable(new BitmapDrawable(getResources(), cloudBitmap));

                    TextView textView = (TextView)view.findViewWithTag("textView");
                    textView.setBackgroundColor(getResources().getColor(R.color.transparent));

                    Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf"); 
					textView.setTypeface(type);
                } else {
                    view = (FrameLayout)convertView;
                }

                // Each tile gets a third of the grid's width and half its height, so six tiles
                // fill the view; a 900x600 grid gives 300x300 tiles, with integer division
                // dropping any remainder.
                int gridColumnCount = 3;
                int gridRowCount = 2;
                int width = gridView.getWidth() / gridColumnCount;
                int height = gridView.getHeight() / gridRowCount;

                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
                view.setLayoutParams(layoutParams);

                Camera camera = (Camera)getItem(position);
                com.renvovex.live.widgets.ImageView imageView = (com.renvovex.live.widgets.ImageView)view.findViewWithTag("imageView");
                Drawable chicklet = camera.getChicklet(HomeActivity.this);
                // Cameras without a chicklet fall back to a fixed drawable.
                if(chicklet == null) {
                    imageView.setImageResource(R.drawable.egols_battery);
                } else {
                    imageView.setImageDrawable(chicklet);
                }

                TextView textView = (TextView)view.findViewWithTag("textView");
                textView.setText(camera.getName());

                View cloudView = view.findViewWithTag("cloudView");
                // Both branches are needed because a recycled tile may still show the previous
                // camera's cloud icon.
                if(camera.isRemote()) {
                    cloudView.setVisibility(View.VISIBLE);
                } else {
                    cloudView.setVisibility(View.GONE);
                }

                // Disconnected cameras are drawn at half opacity, matching the tap handler that
                // offers to forget them instead of opening them.
                if(camera.isConnected()) {
                    view.setAlpha(1.0f);
                } else {
                    view.setAlpha(0.5f);
                }
                return view;
            }
        };
        gridView.setAdapter(gridViewAdapter);

        android.widget.ImageView wifiAnim = (android.widget.ImageView) findViewById(R.id.wifiAnim);
        // The cast requires the wifiAnim view's background to be an AnimationDrawable; starting it
        // plays its frames.
        AnimationDrawable frameAnimation = (AnimationDrawable) wifiAnim.getBackground();
        frameAnimation.start();
        
        // Called after the grid and adapter exist, as the last step of setup.
        Camera.initialize(this);
    }

    private void activateSearchTimer() {
        synchronized (this) {
            // Arms the timeout only when none is pending and no camera is known, so repeated
            // refresh() calls do not push the deadline back.
            if ((cameraSearchTimer == null) && (Camera.count() == 0)) {
                cameraSearchTimer = new Timer();
                TimerTask cameraSearchTimerTask = new TimerTask() {
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the dialog is posted to the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                HomeActivity.this.showNoCameraDialog();
                            }
                        });
                    }
                };
                // One-shot: after it fires, a new countdown starts only via the dialog's button or
                // a later cancel followed by refresh().
                cameraSearchTimer.schedule(cameraSearchTimerTask, TIME_TO_CAMERA_SEARCH_MS);
            }
        }
    }

    private void cancelSearchTimer() {
        synchronized (this) {
            if (cameraSearchTimer != null) {
                // cancel() drops the scheduled task; resetting to null lets activateSearchTimer
                // create a fresh timer.
                cameraSearchTimer.cancel();
                cameraSearchTimer = null;
            }
        }
    }

    /**
     * Updates the interface based on whether Wi-Fi is connected or not and whether cameras are
     * connected.
     * <p/>
     * If Wi-Fi is not connected the "Wi-Fi connection required" message is shown.
     * If there are no cameras then the "Looking for cameras" message is shown.
     */
    public void refresh() {
        // Three outcomes: Wi-Fi with no cameras shows the indicator and arms the timeout; Wi-Fi
        // with cameras hides the indicator and dialog and cancels the timeout; no Wi-Fi cancels
        // the timeout, hides the indicator and shows the notice.
        if (new NetDetector(this).isWiFiConnected()) {
            notConnected.setVisibility(View.GONE);
            final boolean haveCameras = (Camera.count() > 0);
            showSearchingForCameras(!haveCameras);
            if (!haveCameras) {
                activateSearchTimer();
            }
            else {
                hideNoCameraDialog();
                cancelSearchTimer();
            }
        }
        else {
            cancelSearchTimer();
            showSearchingForCameras(false);
            notConnected.setVisibility(View.VISIBLE);
        }

        // The grid is redrawn in every case so tile alpha and names follow the registry.
        gridViewAdapter.notifyDataSetChanged();
        
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
        // Runs in addition to Camera.onActivityResume, which the base class's onResume already
        // called.
        Camera.onResume();

        gridViewAdapter.notifyDataSetChanged();
        
        // From here on, Wi-Fi changes trigger refresh(); the direct refresh() below sets the state
        // at once.
        wifiStateController.enableWiFiControl();
        refresh();
    }

    @Override
    protected void onPause() {
        // Disabled before the rest of pausing so no refresh() runs for a paused screen.
        wifiStateController.disableWiFiControl();

        super.onPause();
        // Stops the dialog from appearing while paused; the refresh() in onResume re-arms it if
        // still needed.
        cancelSearchTimer();
        wakeLock.release();
    }

    @Override
    public void onDestroy() {
        // Dismissed before destruction so the dialog is not left attached to this activity's
        // window.
        hideNoCameraDialog();
        super.onDestroy();
        Camera.onAplicationDestroy(this);
    }
}
