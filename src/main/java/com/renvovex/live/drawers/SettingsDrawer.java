/*
 * Shows a panel of settings buttons that each open a settings fragment over the drawer, and
 * switches the drawer button's icon to match. A click builds the fragment, gives it the camera,
 * the drawer found in associatedDrawers under its class, and this drawer as detach listener, then
 * adds it to the back stack and hides the button grid. Toggling pops that back stack first and
 * closes the drawer only when nothing was popped. When a fragment detaches, the grid is shown
 * again and the icon fades back to settingsDrawable, captured in onFinishInflate.
 */
package com.renvovex.live.drawers;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.renvovex.live.R;
import com.renvovex.live.fragments.CloudSettingsFragment;
import com.renvovex.live.fragments.InfoSettingsFragment;
import com.renvovex.live.fragments.MiscSettingsFragment;
import com.renvovex.live.fragments.SDSettingsFragment;
import com.renvovex.live.fragments.SensorSettingsFragment;
import com.renvovex.live.fragments.SettingsFragment;
import com.renvovex.live.fragments.WirelessSettingsFragment;
import com.renvovex.live.widgets.Drawer;

import java.util.Map;

public class SettingsDrawer extends Drawer implements SettingsFragment.DetachListener {

    private ImageButton imageSettingsButton;
    private ImageButton cloudSettingsButton;
    private ImageButton wifiSettingsButton;
    private ImageButton sdSettingsButton;
    private ImageButton infoSettingsButton;
    private ImageButton miscSettingsButton;
    /**
     * Keyed by settings fragment class and read on every button click, so it must be set through
     * setAssociatedDrawers before any click; a class with no entry gives the fragment a null
     * associatedDrawer.
     */
    private Map<Class<?>, Drawer> associatedDrawers;

    public SettingsDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void toggleDrawer() {
        // The drawer's context must be an Activity; the cast gives access to the fragment manager
        // that holds the settings fragments.
        Activity activity = (Activity) getContext();
        // If there are fragments in the back-stack, pop back to the previous fragment.
        // Otherwise, close this settings drawer.
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            super.toggleDrawer();
        }
    }


    /////////////////////////////////////////////////////
    // Drawer button animation / click handling:

    Drawable settingsDrawable;


    /**
     * Builds a two-layer TransitionDrawable from the current icon to the new one and cross-fades
     * it over the drawerAnimationDuration resource. Once the same delay has passed, the button
     * gets the plain new drawable, so the next call starts from a single drawable rather than from
     * a nested transition.
     */
    private void setDrawerButtonDrawable(final Drawable newDrawable) {
        Drawable[] drawables = new Drawable[]{drawerButton.getDrawable(), newDrawable};
        final TransitionDrawable crossfader = new TransitionDrawable(drawables);
        crossfader.setCrossFadeEnabled(true);
        drawerButton.setImageDrawable(crossfader);
        int duration = getResources().getInteger(R.integer.drawerAnimationDuration);
        crossfader.startTransition(duration);

        // The Handler binds to the calling thread's looper, so this runs on the UI thread; both
        // callers are view and fragment callbacks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerButton.setImageDrawable(newDrawable);
            }
        }, duration);
    }


    @Override
    public void onDetach() {
        // Reverses the hideContents(true) done in onClick, so the button grid is visible again
        // once the fragment leaves.
        hideContents(false);

        setDrawerButtonDrawable(settingsDrawable);
    }


    public void setAssociatedDrawers(Map<Class<?>, Drawer> associatedDrawers) {
        this.associatedDrawers = associatedDrawers;
    }


    /**
     * One listener per button; the type parameter limits fragmentClass to SettingsFragment
     * subclasses, which the fragment setup below relies on.
     */
    private class SettingsButtonClickListener<SettingsFragmentType extends SettingsFragment> implements View.OnClickListener {
        Class<SettingsFragmentType> fragmentClass;

        public SettingsButtonClickListener(Class<SettingsFragmentType> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }


        @Override
        public void onClick(View view) {

            try {
                Activity activity = (Activity) getContext();

                // Reflection needs a public no-argument constructor; any failure here or below is
                // caught and only printed, and then no fragment is added.
                SettingsFragment fragment = fragmentClass.newInstance();
                fragment.camera = getCamera();
                fragment.associatedDrawer = associatedDrawers.get(fragmentClass);
                fragment.setDetachListener(SettingsDrawer.this);

                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                // add, not replace, keeps the drawer contents under the fragment. The back-stack
                // entry is what lets toggleDrawer pop the fragment instead of closing the drawer.
                transaction.add(R.id.settingsFragmentContainer, fragment, "SettingsDrawer");
                transaction.addToBackStack(null);
                transaction.commit();

                hideContents(true);

                ImageButton settingsButton = (ImageButton) view;
                Drawable drawable = settingsButton.getDrawable();
                // A new drawable from the icon's constant state gives the drawer button its own
                // Drawable object instead of the one the settings button is drawing.
                setDrawerButtonDrawable(drawable.mutate().getConstantState().newDrawable());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Kept once, before any cross-fade changes the button, so onDetach can always return to
        // the original icon.
        settingsDrawable = drawerButton.getDrawable();

        // Setup button click listeners.
        cloudSettingsButton = (ImageButton) findViewById(R.id.cloud_settings);
        cloudSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(CloudSettingsFragment.class));

        miscSettingsButton = (ImageButton) findViewById(R.id.more_settings);
        miscSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(MiscSettingsFragment.class));

        sdSettingsButton = (ImageButton) findViewById(R.id.sd_settings);
        sdSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(SDSettingsFragment.class));

        imageSettingsButton = (ImageButton) findViewById(R.id.image_settings);
        // This button opens SensorSettingsFragment, so a drawer meant for it must be keyed by that
        // class in associatedDrawers.
        imageSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(SensorSettingsFragment.class));

        infoSettingsButton = (ImageButton) findViewById(R.id.info_settings);
        infoSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(InfoSettingsFragment.class));

        wifiSettingsButton = (ImageButton) findViewById(R.id.wifi_settings);
        wifiSettingsButton.setOnClickListener(new SettingsButtonClickListener<>(WirelessSettingsFragment.class));
    }

}
