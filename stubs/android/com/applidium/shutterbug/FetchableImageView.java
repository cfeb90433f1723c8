// Stand-in for Shutterbug's com.applidium.shutterbug.FetchableImageView: an ImageView that shows
// the image fetched from a URL.
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.applidium.shutterbug.utils.ShutterbugManager;

public class FetchableImageView extends ImageView implements ShutterbugManager.ShutterbugManagerListener {
    /** The URL last asked for; a late result for an earlier one is dropped. */
    private String url;

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String url) {
        setImage(url, null);
    }

    /**
     * Shows the placeholder until the image arrives. The current drawable given as placeholder is
     * left as it is.
     */
    public void setImage(String url, Drawable placeholderDrawable) {
        this.url = url;
        if (placeholderDrawable != getDrawable()) {
            setImageDrawable(placeholderDrawable);
        }
        ShutterbugManager.getSharedImageManager(getContext()).download(url, this);
    }

    @Override
    public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
        if (url.equals(this.url)) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    public void onImageFailure(ShutterbugManager imageManager, String url) {
    }
}
