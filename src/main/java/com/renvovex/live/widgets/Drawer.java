/*
 * A slide-out panel: a toggle button plus a contents view that slides off the left edge when
 * closed, with a MaskView and a spinner layered over it to show a busy state. toggleDrawer flips
 * isOpen, calls the listener's will-open or will-close hook and animates the contents and mask.
 * When the contents animation ends it fetches settings through refreshData and reports opened or
 * closed. Subclasses supply getFunctions, refreshView, isInTransition and cancelPendingOperations;
 * here getFunctions returns nothing, so refreshData fetches nothing. onFinishInflate must run
 * first because it finds the child views and creates the mask and spinner.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;

import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class Drawer extends LinearLayout {

    /**
     * Replaced wholesale by each successful fetch and merged into by updateSettings; null until
     * the first fetch succeeds.
     */
    protected Map<String, Object> settings;
    protected ImageButton drawerButton;
    protected View drawerContents;
    /**
     * Set once refreshData has issued a request or found nothing to request; this class never
     * resets it.
     */
    protected boolean dataRequested;

    private Listener listener;

    private MaskView mask;
    private ProgressBar spinner;
    private boolean isOpen;
    /**
     * Records a busy state even while closed, so toggleDrawer can show the spinner when the drawer
     * next opens.
     */
    private boolean isBusy;
    private boolean ignoreEvents;
    /**
     * Set when updateSettings merges new values and cleared by refreshView; setDisabled(false)
     * redraws only while it is set.
     */
    private boolean viewNeedsSync;
    private Camera camera;
    
    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes isOpen stays false, so the drawer starts closed.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Drawer);
            // Open state comes from the open attribute and defaults to closed.
            isOpen = a.getBoolean(R.styleable.Drawer_open, false);
            a.recycle();
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    public void hideContents(boolean hidden) {
        float alpha = hidden ? 0 : 1;
        // Only the alpha is animated: faded views keep their layout space, and a shown mask still
        // takes touches.
        drawerContents.animate().setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).alpha(alpha);
        mask.animate().setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).alpha(alpha);
        spinner.animate().setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).alpha(alpha);
    }

    public void setHidden(boolean hidden) {
        hideContents(hidden);

        // A selected button is not faded, so it stays visible while the rest of the drawer is
        // hidden.
        if (!drawerButton.isSelected()) {
            float alpha = hidden ? 0 : 1;
            drawerButton.animate().setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).alpha(alpha);
        }
    }

    protected void showBusy() {
        isBusy = true;
        // While closed only the flag is set; the spinner and mask appear when toggleDrawer opens
        // the drawer.
        if (isOpen) {
            spinner.setVisibility(View.VISIBLE);
            mask.show();
        }
    }

    protected void hideBusy() {
        isBusy = false;
        // Spinner and mask are reset whether or not the drawer is open.
        spinner.setVisibility(View.INVISIBLE);
        mask.hide();
    }

    protected String[] getFunctions() {
        return new String[] { };
    }

    private void setIgnoreEvents(boolean ignoreEvents) {
        this.ignoreEvents = ignoreEvents;
    }

    //
    // Swallow touch events while ignoring them; otherwise pass them down to child views
    //
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes the gesture away from every child view.
        return ignoreEvents;
    }

    public void setButtonDisabled(boolean disabled) {
        drawerButton.setEnabled(!disabled);
    }

    /**
     * Disabling fades the contents, disables the button and blocks touches; re-enabling redraws
     * only if settings were merged in the meantime.
     */
    public void setDisabled(boolean disabled) {
        hideContents(disabled);
        drawerButton.setEnabled(!disabled);
        setIgnoreEvents(disabled);

        if (!disabled && viewNeedsSync) {
            refreshView();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract static class Listener {
        public abstract void drawerWillOpen(Drawer drawer);
        public abstract void drawerOpened(Drawer drawer);
        public abstract void drawerWillClose(Drawer drawer);
        public abstract void drawerClosed(Drawer drawer);
    }

    protected void refreshView() {
        viewNeedsSync = false;
    }

    public void updateSettings(Map<String, Object> update) {
        // Updates that arrive while the drawer is closed are dropped, not queued.
        if (!isOpen) return;

        settings.putAll(update);
        viewNeedsSync = true;
    }

    protected boolean isInTransition() {
        return false;
    }

    public void refreshData() {
        String[] functions = getFunctions();
        // An empty function list skips the request and the busy display; dataRequested is still
        // set below.
        if (functions.length != 0) {
            showBusy();

            // camera must have been set through setCamera before this point.
            camera.configurator.get(functions).
                    done(new DoneCallback<Map<String, Object>>() {
                @Override
                public void onDone(Map<String, Object> settings) {
                    // While a subclass reports a transition, the busy display is left up.
                    if (!isInTransition()) {
                        hideBusy();
                    }
                    // The fetched map replaces the stored settings rather than being merged into
                    // them.
                    Drawer.this.settings = settings;
                    refreshView();
                }
            }).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    dataRequested = true;
                    if (!isInTransition()) {
                        hideBusy();
                    }
                }
            });
        }
        // Set as soon as the request is issued, not when it completes.
        dataRequested = true;
    }

    protected void cancelPendingOperations() {
    }

    public void closeDrawer() {
        if (isOpen) {
            toggleDrawer();
        }
    }

    protected void toggleDrawer() {
        // Flipped first, so every step below and the end action read the new state.
        isOpen = !isOpen;

        int translation;
        if (isOpen) {
            translation = 0;
        } else {
            // The closed position is the negative of the measured width; a 300 px wide contents
            // view moves to -300, fully past the left edge.
            translation = -drawerContents.getMeasuredWidth();
        }

        // Run any listeners first
        if (isOpen) {
            // Brings back the spinner and mask for a busy state recorded while the drawer was
            // closed.
            if (isBusy) showBusy();
            if (listener != null) listener.drawerWillOpen(this);
        } else {
            // On close the subclass cancels its work and the spinner is hidden, but isBusy and the
            // mask keep their state.
            cancelPendingOperations();
            spinner.setVisibility(View.INVISIBLE);
            if (listener != null) listener.drawerWillClose(this);
        }

        // Now animate opening and closing:
        drawerContents.animate().
                translationX(translation).
                setDuration(getResources().getInteger(R.integer.drawerAnimationDuration)).
                withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                // isOpen is read when the animation ends, so a second toggle
                                // during the animation decides which branch runs.
                                if (isOpen) {
                                    refreshData();
                                    if (listener != null) listener.drawerOpened(Drawer.this);
                                } else {
                                    if (listener != null) listener.drawerClosed(Drawer.this);
                                }
                            }
                        }
                );
        // The mask moves with the contents so it keeps covering them; it has no end action of its
        // own.
        mask.animate().
                translationX(translation).
                setDuration(getResources().getInteger(R.integer.drawerAnimationDuration));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Skipped in the layout editor's preview.
        if (!isInEditMode()) {
            int translation;
            if (isOpen) {
                translation = 0;
            } else {
                translation = -drawerContents.getMeasuredWidth();
            }

            // Reapplied on every measure so the closed offset follows the current width after size
            // changes.
            drawerContents.setTranslationX(translation);
            mask.setTranslationX(translation);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The layout must provide drawer_button as an ImageButton, drawer_contents, and drawer as
        // a FrameLayout.
        drawerButton = (ImageButton) findViewById(R.id.drawer_button);
        drawerContents = findViewById(R.id.drawer_contents);

        FrameLayout drawer = (FrameLayout) findViewById(R.id.drawer);

        // Added after the frame's existing children so it draws on top; it starts transparent and
        // not clickable.
        mask = new MaskView(getContext(), drawerContents);
        mask.hide();
        drawer.addView(mask);

        spinner = new ProgressBar(getContext());
        spinner.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        drawer.addView(spinner, params);

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });
    }
}
