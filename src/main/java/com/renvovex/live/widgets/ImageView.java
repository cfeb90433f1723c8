/*
 * A fetchable image view that, whenever its image is set from a resource, a drawable or a finished
 * download, wraps that image in a StateListDrawable that lays a translucent black overlay over it
 * while the view is pressed.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.applidium.shutterbug.FetchableImageView;
import com.applidium.shutterbug.utils.ShutterbugManager;
import com.renvovex.live.R;

// A Shutterbug-enabled image.
//
// Use similarly to FetchableImageView, but customized to draw for "state_pressed"
// consistent with the rest of the app.
public class ImageView extends FetchableImageView {

    public ImageView(Context context) {
        super(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
        super.onImageSuccess(imageManager, bitmap, url);
        // Runs after super has installed the downloaded bitmap, so getDrawable() returns the new
        // image.
        setupDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setupDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setupDrawable();
    }

    private void setupDrawable() {
        Drawable drawable = getDrawable();
        // A cleared image (null drawable) is left unwrapped.
        if (drawable != null) {
            Drawable overlay = new ColorDrawable(getContext().getResources().getColor(R.color.translucentBlack));
            Drawable layaers[] = {drawable, overlay};
            // Layer order puts the overlay above the image.
            LayerDrawable overlaidDrawable = new LayerDrawable(layaers);

            StateListDrawable dr = new StateListDrawable();
            dr.addState(new int[] { android.R.attr.state_pressed }, overlaidDrawable);
            // getDrawable() still returns the plain image here because the wrapper has not been
            // installed yet.
            dr.addState(new int [] {}, getDrawable());

            dr.setEnterFadeDuration(getResources().getInteger(R.integer.drawerAnimationDuration));
            dr.setExitFadeDuration(getResources().getInteger(R.integer.drawerAnimationDuration));

            // Calling super avoids the overridden setImageDrawable, which would wrap the wrapper
            // again and recurse.
            super.setImageDrawable(dr);
        }
    }
}
