/*
 * Fragment that holds a public Camera reference and nothing else.
 */
package com.renvovex.live.fragments;

import android.app.Fragment;

import com.renvovex.live.camera.Camera;

public class StreamingServiceFragment extends Fragment {
    public Camera camera;
}
