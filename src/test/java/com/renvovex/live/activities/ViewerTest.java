/*
 * Runs the viewer against the camera stub's gallery. A two-second clip plays to its end, its info
 * dialog is checked, and the whole file is downloaded. Its range is then cut to the first half,
 * and ffmpeg's output is measured with ffprobe. A photo is downloaded and survives a night-mode
 * restart with its dialog. A download fails once the file is deleted, and stopping the camera
 * closes both screens. Downloads are awaited through the media scanner's saved paths.
 */
package com.renvovex.live.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.renvovex.live.AppTestCase;
import com.renvovex.live.R;
import com.renvovex.live.widgets.RangeSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/** The viewer, opened from the gallery. */
public class ViewerTest extends AppTestCase {

    private ViewerActivity open(GalleryActivity gallery, int position) throws Exception {
        // Child index equals adapter position only while the grid's first visible item is item 0,
        // which holds for the short stub gallery.
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        phone.follow();
        return (ViewerActivity) phone.current();
    }

    /** Taps download and waits until the saved file is handed to the media scanner. */
    private void download(ViewerActivity viewer, File expected) throws Exception {
        // Success is detected by the media scanner receiving the path, since that step follows the
        // write, and the wait lasts up to sixty seconds to cover the ffmpeg cut.
        viewer.downloadButton.performClick();
        assertTrue(expected.getPath(), phone.runUntil(60000, () ->
                ShadowMediaScannerConnection.getSavedPaths().contains(expected.getPath())));
    }

    private static void assertSameBytes(String uri, File file) throws Exception {
        // The same URI the viewer played is fetched again, so an unchanged download must match it
        // byte for byte.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both "now", metaState is 0, and y sits at three quarters of the
        // view's height, where the thumbs are hit.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() * 0.75f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static double seconds(File file) throws Exception {
        // ffprobe runs on the test host, with format=duration and csv=p=0 so that stdout is just
        // the number of seconds.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                file.getPath()).start();
        // Stdout is read before waitFor so that the child cannot stall on a full pipe, and empty
        // output makes parseDouble throw.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    @Test
    public void playsSelectsARangeShowsInfoDownloadsAndClosesWithTheCamera() throws Exception {
        GalleryActivity gallery = GalleryTest.openGallery(phone, openCamera());
        ViewerActivity viewer = open(gallery, 1);
        // Playback starts by itself, and the test waits until the duration is known and playing
        // has stopped at the end.
        assertTrue("plays to the end", phone.runUntil(20000, () -> viewer.duration > 0 && !viewer.playing));
        // Duration is in milliseconds, so 2000 ±100 means the two-second clip.
        assertEquals(2000, viewer.duration, 100);

        viewer.infoButton.performClick();
        phone.run(300);
        String info = phone.visibleTexts();
        // The dialog shows the camera-side path with backslashes, the duration as 00:00:02, and
        // the timestamp and size extras the gallery passed in.
        assertTrue(info, info.contains("DCIM\\100RVX\\VID_0001.MP4") && info.contains("00:00:02")
                && info.contains(viewer.getIntent().getStringExtra("timestamp"))
                && info.contains(viewer.getIntent().getStringExtra("size")));
        ShadowDialog.getLatestDialog().dismiss();

        // the whole file: what the viewer plays (the camera's .LRV), saved as .MP4
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "EgoLS");
        // A first download of VID_0001 gets the suffix -1, and the second download below gets -2.
        download(viewer, new File(movies, "VID_0001-1.MP4"));
        assertSameBytes(viewer.uri, new File(movies, "VID_0001-1.MP4"));

        // the selection's end dragged to the middle: play stops there
        RangeSeekBar bar = viewer.rangeSeekBar;
        // A press at the right edge grabs the max thumb, and dragging it to half the width sets
        // the selection's max to 0.5 of the clip.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        assertEquals(0.5f, bar.getSelectedMaxValue(), 0.01f);
        viewer.transportButton.performClick();
        assertTrue(phone.runUntil(10000, () -> viewer.position > 0));
        assertTrue("stops at the range's end", phone.runUntil(10000, () -> !viewer.playing));
        assertEquals(0.5f, bar.getSelectedCurValue(), 0.01f);
        // The range end at 0.5 × 2000 = 1000 ms should stop play, and 1400 leaves room for
        // overshoot while still ruling out play to the end.
        assertTrue("at " + viewer.position, viewer.position < 1400);

        // the range: ffmpeg cuts one second of the two
        download(viewer, new File(movies, "VID_0001-2.MP4"));
        // With a range selected, the download is the cut part only: one of two seconds, within
        // 0.25 s.
        assertEquals(1.0, seconds(new File(movies, "VID_0001-2.MP4")), 0.25);
        // the ffmpeg that the app runs is the app's alone to change
        Set<PosixFilePermission> mode = Files.getPosixFilePermissions(
                new File(phone.app().getApplicationInfo().dataDir, "ffmpeg_pie").toPath());
        // The binary sits in the app's data directory and must have no group- or other-write bit.
        assertFalse(mode.toString(), mode.contains(PosixFilePermission.GROUP_WRITE) || mode.contains(PosixFilePermission.OTHERS_WRITE));

        phone.back();
        ViewerActivity photo = open(gallery, 0);
        // Photos have no range to select, so the seek bar is hidden.
        assertEquals(View.GONE, photo.rangeSeekBar.getVisibility());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EgoLS");
        download(photo, new File(pictures, "IMG_0002-1.JPG"));
        assertSameBytes(photo.uri, new File(pictures, "IMG_0002-1.JPG"));

        // night mode makes the viewer again, with its info dialog
        photo.infoButton.performClick();
        phone.run(300);
        // Switching to night mode recreates the activity, and the showing info dialog must be
        // rebuilt in the new one.
        phone.turn("night");
        ViewerActivity again = (ViewerActivity) phone.current();
        assertNotSame(photo, again);
        assertTrue(phone.visibleTexts().contains("DCIM\\100RVX\\IMG_0002.JPG"));
        ShadowDialog.getLatestDialog().dismiss();

        // the file gone from the camera meanwhile: the download fails, says so and leaves no file
        new URL("http://127.0.0.1/cgi-bin/deleteMediaFile.cgi?IMG_0002").openStream().close();
        again.downloadButton.performClick();
        assertTrue(phone.runUntil(10000, () -> phone.visibleTexts().contains("Error\n")));
        // A failed download must not leave a partial file under the next suffix.
        assertFalse(new File(pictures, "IMG_0002-2.JPG").exists());

        // Losing the camera must close the viewer and the gallery beneath it within thirty
        // seconds.
        cameraStub.stop();
        assertTrue("both screens close", phone.runUntil(30000, () -> again.isFinishing() && gallery.isFinishing()));
    }
}
