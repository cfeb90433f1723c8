/*
 * Streams text lines from a TCP port on the camera into a scrolling list, with a context-menu
 * action to share the whole list as plain text. populateContextMenu adds two menu items that put a
 * new fragment for port 9000 or 9001 into the diagnostics container, and onCreateView starts a
 * thread that connects and hands each line to the UI thread. Interrupting that thread and closing
 * the socket in onDestroyView stops the reading, and a failed connect or read dismisses the
 * dialog. A static activity reference, set by populateContextMenu and onCreate, lets the static
 * remove() find and drop the fragment tagged "diags".
 */
package com.renvovex.live.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

public class DiagnosticsDialogFragment extends DialogFragment {
    /**
     * Static and shared by every instance: the most recent of populateContextMenu or onCreate
     * wins, and remove() clears it.
     */
    private static Activity activity;
    private Thread readThread;
    /**
     * Volatile because the read thread assigns it while onDestroyView on the UI thread may close
     * it.
     */
    private volatile Socket clientSocket;
    private GridView gridView;

    Camera camera;
    private int port;
    /**
     * One entry per line read, in arrival order; it backs both the adapter and the shared text.
     */
    private ArrayList<String> socketOutput = new ArrayList<String>();
    private BaseAdapter gridViewAdapter;

    /**
     * Returns true only when a fragment tagged "diags" was found and its removal committed. The
     * activity is cleared either way, so later calls return false until populateContextMenu or a
     * new fragment's onCreate sets it again.
     */
    public static boolean remove() {
        boolean removed = false;
        if (activity != null) {
            Fragment lastFragment = activity.getFragmentManager().findFragmentByTag("diags");
            if (lastFragment != null) {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.remove(lastFragment);
                ft.commit();
            }

            activity = null;
            removed = (lastFragment != null);
        }
        return removed;
    }

    /**
     * The "logread" item connects to port 9000 and the "diagnostics" item to port 9001. Both use
     * the same container and tag.
     */
    public static void populateContextMenu(final Activity activity, ContextMenu menu, final Camera camera) {

        DiagnosticsDialogFragment.activity = activity;
        MenuItem menuItem = menu.add("logread");

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // replace swaps out any fragment already in the container; that fragment's
                // onDestroyView then closes its own socket.
                ft.replace(R.id.diagnostics, new DiagnosticsDialogFragment(camera, 9000), "diags");

                // Display the dialog fragment.
                ft.commit();

                return true;
            }
        });

        menuItem = menu.add("diagnostics");
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.replace(R.id.diagnostics, new DiagnosticsDialogFragment(camera, 9001), "diags");

                // Display the dialog fragment.
                ft.commit();

                return true;
            }
        });
    }



    /**
     * Only populateContextMenu creates instances. The camera's serial number and the port go in
     * the arguments, so the framework can create the fragment again through the empty constructor.
     */
    public DiagnosticsDialogFragment() {
    }

    private DiagnosticsDialogFragment(Camera camera, int port) {
        this.camera = camera;
        this.port = port;
        Bundle arguments = new Bundle();
        arguments.putString("serialNumber", camera.getSerialNumber());
        arguments.putInt("port", port);
        setArguments(arguments);
    }



    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Interrupting only sets a flag, which the read loop checks between lines; a readLine that
        // is blocked keeps waiting until a line arrives or the socket is closed.
        readThread.interrupt();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null camera means the framework created the fragment through the empty constructor, so
        // camera and port come back from the arguments.
        if (camera == null) {
            camera = Camera.get(getArguments().getString("serialNumber"));
            port = getArguments().getInt("port");
        }
        // remove() then acts on the activity that now holds the fragment.
        activity = getActivity();
    }

    /**
     * Ends the read thread with the view: closing the socket wakes a blocked readLine.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        readThread.interrupt();
        closeSocket();
    }

    /**
     * Called from both the read thread and the UI thread; a failure to close is only logged.
     */
    private void closeSocket() {
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private void readStream() {
        try {
            // Runs on readThread, so the blocking connect and reads stay off the UI thread.
            clientSocket = new Socket(camera.getAddress(), port);
            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            // The loop ends on interrupt, on end of stream (readLine returns null), or by an
            // exception once the socket is closed.
            for (String inputLine; (!Thread.currentThread().isInterrupted()) && (inputLine = in.readLine()) != null; ) {
                final String aLine = inputLine;
                try {
                    // The list and adapter are changed only on the UI thread. After detach
                    // getActivity returns null, and the resulting exception is caught here, so
                    // that line is dropped; the interrupt from onDestroyView then ends the loop.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            socketOutput.add(aLine);
                            gridViewAdapter.notifyDataSetChanged();
                            // The list holds at least one entry after the add, so size - 1 is the
                            // newest line's index, e.g. 1 after the first line.
                            gridView.smoothScrollToPosition(socketOutput.size() - 1);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // A failed connect or read dismisses the dialog, unless onDestroyView interrupted
            // the thread: then the view is gone already.
            if (!Thread.currentThread().isInterrupted()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                });
            }
        } finally {
            // Runs even after a normal end of stream; closing a socket that onDestroyView already
            // closed has no further effect.
            closeSocket();
        }
    }



    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        gridView = new GridView(getActivity());

        // Setup layout parameters.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Converts 60 dp to pixels; at a density of 2.0 that gives a 120-pixel start margin.
        // setMarginStart is used only on API 17 and later, so earlier releases get no margin.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginStart((int) pixels);
        }
        gridView.setLayoutParams(lp);

        // Setup view properties.
        gridView.setBackgroundColor(getResources().getColor(R.color.lightTranslucentBlack));
        // An empty StateListDrawable as selector means touched rows show no highlight.
        gridView.setSelector(new StateListDrawable());

        gridViewAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return socketOutput.size();
            }


            @Override
            public Object getItem(int i) {
                return socketOutput.get(i);
            }


            @Override
            public long getItemId(int i) {
                // Every id is 0; BaseAdapter reports no stable ids by default, so the grid does
                // not rely on these.
                return 0;
            }


            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Reuses the recycled view when one is given, so a TextView is created only for
                // rows that have none yet.
                if (view == null) {
                    TextView textView = new TextView(getActivity());
                    textView.setTextColor(getResources().getColor(R.color.lightTranslucentWhite));
                    textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    view = textView;
                }
                ((TextView) view).setText(socketOutput.get(i));

                return view;
            }
        };

        gridView.setAdapter(gridViewAdapter);

        // Add support for sharing "list" contents with other apps.
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The subject is the infoFor string plus the camera name. Each line is followed by
                // a newline, so lines "a" and "b" give "a\nb\n".
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.infoFor) + " " + camera.getName());

                StringBuilder builder = new StringBuilder();
                for (String output : socketOutput) {
                    builder.append(output);
                    builder.append("\n");
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());

                startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(R.string.shareCameraInfo)));
            }
        });


        // Launch a thread for reading the diagnostic stream.
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readStream();
            }
        });
        readThread.start();

        return gridView;
    }


}
