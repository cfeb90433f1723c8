/*
 * Exercises GalleryActivity against the two media files cameraStub holds, one video and one photo.
 * openGallery is static so it can be called with any phone and camera screen: it clicks the
 * gallery button and waits until both cells are laid out. The test then checks thumbnails and date
 * labels, the photo and video filters, and selection mode with deletion, including a delete that
 * partly fails because the file was already removed through the camera's CGI. The click helpers
 * run the phone 300 ms after each tap so the UI settles before the next read.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.stubs.run.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The gallery of the camera's files, from the SD drawer's gallery button. */
public class GalleryTest extends AppTestCase {
    /**
     * These are the paths as the grid items report them. The expected order puts the newer photo
     * before the day-old video.
     */
    static final String VIDEO = "DCIM/100RVX/VID_0001.MP4", PHOTO = "DCIM/100RVX/IMG_0002.JPG";

    /** The camera screen, then its gallery button; waits for the stand-in's two files. */
    static GalleryActivity openGallery(Phone phone, CameraActivity camera) throws Exception {
        camera.findViewById(R.id.gallery).performClick();
        phone.follow();
        GalleryActivity gallery = (GalleryActivity) phone.current();
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // The adapter count and the laid-out child count must both reach 2, so the cells exist
        // before getChildAt is used on them.
        assertTrue("listed", phone.runUntil(20000, () -> grid.getCount() == 2 && grid.getChildCount() == 2));
        return gallery;
    }

    @SuppressWarnings("unchecked")
    private static List<String> shown(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            paths.add((String) ((Map<String, Object>) grid.getItemAtPosition(i)).get("path"));
        return paths;
    }

    private void click(View view) throws Exception {
        view.performClick();
        phone.run(300);
    }

    private void tapCell(GridView grid, int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, 0);
        phone.run(300);
    }

    private boolean marked(GridView grid, int position) {
        // A cell counts as marked when the view tagged imageCheckedView inside it is visible.
        return grid.getChildAt(position).findViewWithTag("imageCheckedView").getVisibility() == View.VISIBLE;
    }

    /** Waits for the dialog that says this and closes it. */
    private void dialogSays(String text) throws Exception {
        assertTrue(text, phone.runUntil(20000, () -> phone.visibleTexts().contains(text)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void showsThumbnailsWithDatesFiltersAndDeletesTheSelection() throws Exception {
        GalleryActivity gallery = openGallery(phone, openCamera());
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        View photos = gallery.findViewById(R.id.showPhotos), videos = gallery.findViewById(R.id.showVideos);
        View select = gallery.findViewById(R.id.selectmode), delete = gallery.findViewById(R.id.commitDelete);
        assertEquals(List.of(PHOTO, VIDEO), shown(grid));
        assertTrue("thumbnails", phone.runUntil(10000, () ->
                ((ImageView) grid.getChildAt(0).findViewWithTag("imageView")).getDrawable() != null
                && ((ImageView) grid.getChildAt(1).findViewWithTag("imageView")).getDrawable() != null));
        // the photo is an hour old: its time of day; the video a day old: weekday and time
        String texts = phone.visibleTexts();
        // (?s) lets the pattern span both lines. The photo's label is a time of day with seconds,
        // the video's is a three-letter weekday and a time without seconds, and the two must be
        // the only visible texts.
        assertTrue(texts, texts.matches("(?s)\\d{1,2}:\\d\\d:\\d\\d[AP]M\n[A-Z][a-z]{2} \\d{1,2}:\\d\\d[AP]M\n"));

        click(photos);
        assertTrue(photos.isSelected());
        assertEquals(List.of(PHOTO), shown(grid));
        click(photos);
        assertEquals(List.of(PHOTO, VIDEO), shown(grid));
        click(videos);
        assertEquals(List.of(VIDEO), shown(grid));
        click(videos);
        assertEquals(List.of(PHOTO, VIDEO), shown(grid));

        // selection mode clears a filter and locks the filter buttons: positions index the whole list
        click(videos);
        // The video filter is turned on just before entering selection mode, so the next checks
        // show that selection mode clears it.
        click(select);
        assertEquals(List.of(PHOTO, VIDEO), shown(grid));
        assertFalse(videos.isSelected() || videos.isEnabled());
        click(delete);
        dialogSays("Nothing Was Selected");

        // Each tap toggles the mark: on, off, then on again before delete. As a result only the
        // photo at position 0 is deleted.
        tapCell(grid, 0);
        assertTrue(marked(grid, 0));
        tapCell(grid, 0);
        assertFalse(marked(grid, 0));
        tapCell(grid, 0);
        click(delete);
        dialogSays("Deleting Completed Successfully");
        assertFalse(cameraStub.mediaFiles().contains(PHOTO));
        assertTrue(cameraStub.mediaFiles().contains(VIDEO));
        // After the reload the video moves into position 0, and the deleted photo's mark must not
        // carry over to it.
        assertTrue(phone.runUntil(10000, () -> shown(grid).equals(List.of(VIDEO))));
        assertFalse(marked(grid, 0));
        assertFalse("filters stay locked after the reload", photos.isEnabled() || videos.isEnabled());

        // the video goes from the card before the app's delete reaches it
        tapCell(grid, 0);
        // A direct HTTP request to deleteMediaFile.cgi removes the video outside the app, so the
        // app's later delete of the still-marked cell finds it gone.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1/cgi-bin/deleteMediaFile.cgi?VID_0001").openConnection();
        assertEquals(200, other.getResponseCode());
        click(delete);
        dialogSays("Deleting Completed With Errors");
        // nothing left to select: selection mode ends
        assertTrue(phone.runUntil(10000, () -> grid.getCount() == 0 && select.getVisibility() == View.VISIBLE));
    }
}
