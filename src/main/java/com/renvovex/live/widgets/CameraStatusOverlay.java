/*
 * Shows a translucent rounded panel of three tinted icon buttons (LTE signal, internet
 * reachability, battery) that mirrors the camera's status reports. The overlay listens to the
 * Camera only while it is attached to a window. Each onStatusUpdated compares the new Status with
 * latestStatus, swaps an icon only when the fields it depends on changed, and sets each button's
 * selected state, which ImageMaskButton draws in red instead of green. The panel stays invisible
 * until the first status arrives. Every icon is loaded from resources and rescaled to one fixed
 * bitmap size.
 */
package com.renvovex.live.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.camera.Camera.Status;

public class CameraStatusOverlay extends LinearLayout implements Camera.Listener {

    /**
     * Size in raw pixels, not dp, because createScaledBitmap takes pixel dimensions; icons are
     * 75×75 on every screen density.
     */
    final int bitmapSize = 75;
    ImageMaskButton lteStatus, batteryStatus, internetStatus;
    Camera camera;
    /**
     * Null until the first update, which makes every icon be redrawn on that first report.
     */
    Status latestStatus = null;

    public CameraStatusOverlay(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        // 15 dp converted to pixels at the device density; for example, density 2.0 gives a 30 px
        // corner radius.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        shape.setCornerRadius(radius);
        // ARGB value: black with alpha 0x40, which is 64/255, about 25% opacity.
        shape.setColor(0x40000000);
        setBackground(shape);
        // Hidden until onStatusUpdated delivers the first status.
        setVisibility(View.INVISIBLE);

        int green = getResources().getColor(R.color.green);
        int red = getResources().getColor(R.color.red);
        int transparent = getResources().getColor(R.color.transparent);

        // Green is the normal, pressed and disabled tint and red the selected tint; LTE level 0
        // and battery level 1 are placeholders until real data arrives.
        lteStatus = new ImageMaskButton(getContext(), green, red, getLTEDrawable(0));
        lteStatus.setBackgroundColor(transparent);
        addView(lteStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        internetStatus = new ImageMaskButton(getContext(), green, red, getInternetDrawable());
        internetStatus.setBackgroundColor(transparent);
        addView(internetStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        batteryStatus = new ImageMaskButton(getContext(), green, red, getBatteryDrawable(1));
        batteryStatus.setBackgroundColor(transparent);
        addView(batteryStatus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private Drawable getSizedDrawable(Drawable drawable) {
        // The cast requires the resource to be a BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        return new BitmapDrawable(getResources(),
                Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), bitmapSize, bitmapSize, true));
    }

    private Drawable getBatteryDrawable(Status status) {
        Drawable drawable;

        // The charging image takes precedence over the level image.
        if (status.isCharging()) {
            drawable = getResources().getDrawable(R.drawable.battery_ch);
            return getSizedDrawable(drawable);
        } else {
            return getBatteryDrawable(status.getBatteryLevel());
        }
    }

    private Drawable getBatteryDrawable(int status) {
        Drawable drawable;

        // Levels 0 to 4 each have their own image; every other value, such as -1 or 7, falls to
        // battery_5.
        switch (status) {
        case 0:
            drawable = getResources().getDrawable(R.drawable.battery_0);
            break;
        case 1:
            drawable = getResources().getDrawable(R.drawable.battery_1);
            break;
        case 2:
            drawable = getResources().getDrawable(R.drawable.battery_2);
            break;
        case 3:
            drawable = getResources().getDrawable(R.drawable.battery_3);
            break;
        case 4:
            drawable = getResources().getDrawable(R.drawable.battery_4);
            break;
        default:
            drawable = getResources().getDrawable(R.drawable.battery_5);
        }

        return getSizedDrawable(drawable);
    }

    private Drawable getLTEDrawable(int lte) {
        Drawable drawable;

        // Same mapping as the battery: 0 to 4 select their own image and any other value shows
        // lte_5.
        switch (lte) {
            case 0:
                drawable = getResources().getDrawable(R.drawable.lte_0);
                break;
            case 1:
                drawable = getResources().getDrawable(R.drawable.lte_1);
                break;
            case 2:
                drawable = getResources().getDrawable(R.drawable.lte_2);
                break;
            case 3:
                drawable = getResources().getDrawable(R.drawable.lte_3);
                break;
            case 4:
                drawable = getResources().getDrawable(R.drawable.lte_4);
                break;
            default:
                drawable = getResources().getDrawable(R.drawable.lte_5);
        }

        return getSizedDrawable(drawable);
    }

    private Drawable getInternetDrawable() {
        Drawable drawable;
        drawable = getResources().getDrawable(R.drawable.globe);

        return getSizedDrawable(drawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps a detached overlay from receiving
        // updates; the camera passed to the constructor must be non-null.
        camera.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        camera.removeListener(this);
    }

    /**
     * Disconnect and stream-ready events need no display change, so these callbacks are empty.
     */
    @Override
    public void onCameraDisconnected(Camera camera, boolean polite) {
    }

    @Override
    public void onCameraStreamReady(String name) {
    }

    @Override
    public void onStatusUpdated(Status status) {
        // The fade-in runs only when alpha is exactly 0; any other alpha is left unchanged.
        if (getAlpha() == 0.0f) {
            animate().alpha(1.0f).setDuration(getResources().getInteger(R.integer.drawerAnimationDuration));
        }

        // Update the battery status
        if (latestStatus == null || latestStatus.getBatteryLevel() != status.getBatteryLevel() || latestStatus.isCharging() != status.isCharging()) {
            // Redrawn only when the level or the charging flag changes.
            batteryStatus.changeImageDrawable(getBatteryDrawable(status));
            // Red when the level is below 2, e.g. level 1 is red and level 2 is green, even while
            // charging, because only the level is tested.
            batteryStatus.setSelected(status.getBatteryLevel() < 2);
        }

        // Update the lte panel
        if (status.isLTEActive()) {
            // Redrawn when LTE becomes active or the level changes; while LTE is inactive the last
            // image is kept.
            if (latestStatus == null || !latestStatus.isLTEActive() || latestStatus.getLTESignalLevel() != status.getLTESignalLevel()) {
                lteStatus.changeImageDrawable(getLTEDrawable(status.getLTESignalLevel()));
                // Red at signal level 1 or lower, e.g. level 1 is red and level 2 is green.
                lteStatus.setSelected(status.getLTESignalLevel() <= 1);
            }
            lteStatus.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the panel shrinks to the remaining two icons.
            lteStatus.setVisibility(View.GONE);
        }

        // Update the internet status
        boolean isInternetAvailable = status.canReachInternet();
        // The globe image never changes; only its tint shows reachability, red when the internet
        // is unreachable.
        internetStatus.setSelected(!isInternetAvailable);

        // Kept as the baseline for the next comparison.
        latestStatus = status;
        setVisibility(View.VISIBLE);
    }
}
