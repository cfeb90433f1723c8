/*
 * Builds the camera's wireless settings screen: a Wi-Fi mode spinner, a dialog to change the
 * access-point password, a flow to join a client Wi-Fi network, and switches for Bluetooth, LFRF
 * and LTE. onCreateView finds the widgets and wires each one to a handler, and each handler writes
 * its change to the camera through the inherited setValue. refreshView copies the shared settings
 * map back into the same widgets, so onCreateView must assign the fields before it runs. Joining a
 * network goes chooseNetworkToJoin, then tryToGetNetworksList, chooseNetwork, getNetworkPassword
 * for secured networks, and joinNetwork, which opens a follow-up dialog that depends on the
 * configured Wi-Fi mode.
 */
package com.renvovex.live.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.renvovex.live.R;
import com.renvovex.live.activities.AlertDialogActivity;
import com.renvovex.live.net.AsyncHttpRequest;
import com.renvovex.live.util.AsyncOperation;
import com.renvovex.live.util.NotificationDialog;
import com.renvovex.live.util.Resources;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.SettingSpinner;

import java.util.HashMap;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class WirelessSettingsFragment extends SettingsFragment {
    private SettingSpinner wifiMode;
    private Button setAPPassword;
    private Button joinWifiNetwork;
    private Switch blueToothEnable;
    private Switch lfrfEnable;
    /**
     * Gets a change listener only when the camera status reports LTE; otherwise it is hidden with
     * its label, but refreshView still sets its checked state.
     */
    private Switch lteEnable;

    public WirelessSettingsFragment() {
        // Hands the layout resource to the base class, which inflates it in super.onCreateView
        // before the widgets are looked up below.
        super(R.layout.wireless_settings_layout);
    }

    /**
     * Lists the setting keys for this screen. Every key this class passes to setValue or
     * Settings.getValue is in this list.
     */
    protected String[] getFunctions() {
        return new String[] { "wifiMode", "curWifiMode", "wpaConfig", "goConfig", "info", "blueToothEnable", "lfrfEnable", "lteEnable" };
    }

    /**
     * Shows three password fields in a vertical layout. The request is sent only after the new
     * password and its confirmation match and are at least 8 characters long.
     */
    private void setApPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.setApPassword);
        final EditText oldPassword = new EditText(getActivity());
        oldPassword.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        oldPassword.setHint(R.string.oldPassword);
        oldPassword.setSingleLine();
        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText newPassword = new EditText(getActivity());
        newPassword.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        newPassword.setHint(R.string.newPassword);
        newPassword.setSingleLine();
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText newPasswordConfirm = new EditText(getActivity());
        newPasswordConfirm.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        newPasswordConfirm.setHint(R.string.newPasswordConfirm);
        newPasswordConfirm.setSingleLine();
        newPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(oldPassword);
        layout.addView(newPassword);
        layout.addView(newPasswordConfirm);
        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // The dialog has to be shown before getButton can return the positive button, so its
        // listener is replaced only after show().
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Replace the default handler so the dialog stays open until the input is valid
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPasswordString = oldPassword.getText().toString();
                String newPasswordString = newPassword.getText().toString();
                String newPasswordConfirmString = newPasswordConfirm.getText().toString();
                // The match check runs before the length check. For example, "abcdefgh" and
                // "abcdefgi" give the mismatch toast, while "abc" typed twice passes the match
                // check and gives the too-short toast.
                if (!newPasswordString.equals(newPasswordConfirmString)) {
                    Toast.makeText(getActivity(), R.string.passwordsDontMatch, Toast.LENGTH_LONG).show();
                } else {
                    if (newPasswordString.length() < 8) {
                        Toast.makeText(getActivity(), R.string.passwordTooShort, Toast.LENGTH_LONG).show();
                    } else {
                        // The old password is sent with the new one under the goConfig key, so the
                        // camera can check the old one itself.
                        Map<String, Object> config = new HashMap<>();
                        config.put("GO_OLD_PASSWORD", oldPasswordString);
                        config.put("GO_PASSWORD", newPasswordString);
                        setValue("goConfig", config, new DoneCallback<Map<String, Object>>() {
                            @Override
                            public void onDone(Map<String, Object> result) {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), R.string.passwordChanged, Toast.LENGTH_LONG).show();
                                hideBusy();
                                // The dialog is dismissed only on success, so a failed request
                                // leaves the typed values in place for another try.
                                refreshData();
                            }
                        }, new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                hideBusy();
                                try {
                                    // Rethrowing lets the catch clauses sort the failure by type.
                                    // An HTTP error is checked for status 401 before the generic
                                    // handler takes it.
                                    throw result;
                                } catch (AsyncHttpRequest.HttpException e) {
                                    if (e.getStatusLine().getStatusCode() == 401) {
                                        // A 401 from the goConfig request is reported as a wrong
                                        // old password instead of the raw error text.
                                        new AlertDialog.Builder(getActivity()).setMessage(R.string.oldPasswordIncorrect).show();
                                    } else
                                        errorAlert(e);
                                } catch (Exception e) {
                                    errorAlert(e);
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows the exception's localized message in a titled error dialog. The password failure path
     * uses it for every error except HTTP 401.
     */
    private void errorAlert(Exception e) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage(e.getLocalizedMessage()).show();
    }

    /**
     * Asks for confirmation before a mode change chosen in the spinner is sent. The mode name is
     * looked up from the string resource "wifiMode_" plus the raw value.
     */
    private void setWifiMode(final String value) {
        String message = String.format(getResources().getString(R.string.changeWifiModeTo), Resources.getStringResource(getActivity(), "wifiMode_" + value));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.changeWifiMode);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setValue("wifiMode", value, new DoneCallback<Map<String, Object>>() {
                    @Override
                    public void onDone(Map<String, Object> result) {
                        // The camera connection is closed once the new mode is accepted. No
                        // failure callback is passed here.
                        camera.disconnect();
                    }
                }, null);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel re-syncs the spinner from the stored settings, so it shows the mode still
                // in effect and not the one the user picked.
                wifiMode.sync(settings, "wifiMode");
            }
        });
        // Dismissing with back or an outside tap goes through this path instead of the negative
        // button, so it reverts the spinner the same way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                wifiMode.sync(settings, "wifiMode");
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the SSID and pre-shared key as wpaConfig. An open network, passed with a null
     * password, gets an empty WPA_PSK, so the key is always present in the request.
     */
    private void joinNetwork(final String ssid, String password) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("WPA_SSID", ssid);
        if (password != null)
            parameters.put("WPA_PSK", password);
        else
            parameters.put("WPA_PSK", "");
        setValue("wpaConfig", parameters, new DoneCallback<Map<String, Object>>() {
            @Override
            public void onDone(Map<String, Object> result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // This reads the configured wifiMode, not curWifiMode, so the follow-up dialog
                // depends on the mode the camera is set to use.
                String presetWifiMode = (String) Settings.getValue(settings, "wifiMode");
                String title = String.format(getResources().getString(R.string.connectedToNetwork), ssid);
                builder.setTitle(title);
                // In "go" mode the new client network is not in use yet, so the user can switch
                // the mode to "auto" right away or leave it for later.
                if (presetWifiMode.equals("go")) {
                    builder.setMessage(getResources().getString(R.string.connectToNetworkNowMessage));
                    builder.setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setValue("wifiMode", "auto", new DoneCallback<Map<String, Object>>() {
                                @Override
                                public void onDone(Map<String, Object> result) {
                                    // After the switch to auto the connection is closed and a
                                    // separate activity is started to tell the user to reconnect
                                    // to a network.
                                    camera.disconnect();
                                    Intent startAlertIntent = new Intent(getActivity(), AlertDialogActivity.class);
                                    startAlertIntent.putExtra(AlertDialogActivity.DIALOG_TYPE_TAG, AlertDialogActivity.DIALOG_NEED_RECONNECT_TO_NETWORK);
                                    // Lollipop and later start the alert with
                                    // FLAG_ACTIVITY_PREVIOUS_IS_TOP. Older versions start it as a
                                    // new task with FLAG_ACTIVITY_MULTIPLE_TASK.
                                    boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                                    if(isLollipopOrLater){
                                        startAlertIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);}
                                    else {
                                        startAlertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);}
                                    getActivity().startActivity(startAlertIntent);
                                }
                            }, null);
                        }
                    });
                    builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Choosing "later" keeps the current mode and reloads the settings, so
                            // the button below shows the new SSID.
                            refreshData();
                        }
                    });
                } else {
                    builder.setMessage(getResources().getString(R.string.changeWillTakeEffectAfterRestart));
                    builder.setPositiveButton(R.string.restartCamera, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // In any other mode the change needs a restart. The reboot request is
                            // sent silently and the connection is closed right after, without
                            // waiting for a result.
                            camera.cgiGetSilently("reboot", null, false, Map.class);
                            camera.disconnect();
                        }
                    });
                }

                builder.show();
            }
        }, new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.couldNotJoinNetwork);
                builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retrying with a password opens the password prompt again so it can be
                        // corrected. An open network is retried directly with a null password.
                        if (password != null)
                            getNetworkPassword(ssid);
                        else joinNetwork(ssid, password);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling clears the busy indicator that was left on while the join was
                        // tried.
                        hideBusy();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Prompts for one masked password. OK passes the text, which may be empty, straight to
     * joinNetwork, and Cancel does nothing.
     */
    private void getNetworkPassword(final String ssid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        String title = String.format(getResources().getString(R.string.enterPasswordFor), ssid);
        alert.setTitle(title);

        final EditText passwordInput = new EditText(getActivity());
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        passwordInput.setSingleLine();
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(passwordInput);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                joinNetwork(ssid, passwordInput.getText().toString());
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Lists the scanned SSIDs, which are the keys of scanResults. Each value is read as a Boolean
     * that says whether the network needs a password.
     */
    private void chooseNetwork(final Map<String, Object> scanResults) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(R.string.joinNetwork);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        // The list follows the map's key-set iteration order, so with a HashMap the order can
        // change from one scan to the next.
        for (String ssid : scanResults.keySet())
            arrayAdapter.add(ssid);
        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String ssid = arrayAdapter.getItem(which);
                // A secured network goes to the password prompt first. An open one is joined at
                // once with a null password.
                boolean isSecure = (boolean) scanResults.get(ssid);
                if (isSecure)
                    getNetworkPassword(ssid);
                else
                    joinNetwork(ssid, null);
            }
        });
        builderSingle.show();
    }

    // Retries the scan until it returns networks or the try limit is reached
    private void tryToGetNetworksList(final int prevTryCount, final int totalTriesCount) {
        AsyncOperation<Map<String, Object>> op = camera.cgiGet("wpaNetworks", false, Map.class);
        op.onDone(new DoneCallback<Map<String, Object>>() {
            @Override
            public void onDone(Map<String, Object> scanResults) {
                // An empty result is retried in the same way as a failed request. Only a non-empty
                // map reaches chooseNetwork.
                if (scanResults.isEmpty() && prevTryCount < totalTriesCount) {
                    tryToGetNetworksList(prevTryCount + 1, totalTriesCount);
                } else if (scanResults.isEmpty()) {
                    // Both give-up paths clear the busy indicator set in chooseNetworkToJoin and
                    // show the same "no networks found" notice.
                    hideBusy();
                    NotificationDialog.show(getActivity(), R.string.noWiFiNetworksWasFound);
                } else {
                    hideBusy();
                    chooseNetwork(scanResults);
                }
            }
        });
        op.onFail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                if (prevTryCount < totalTriesCount)
                    tryToGetNetworksList(prevTryCount + 1, totalTriesCount);
                else {
                    hideBusy();
                    NotificationDialog.show(getActivity(), R.string.noWiFiNetworksWasFound);
                }
            }
        });
    }

    /**
     * Scanning is allowed only while the current mode (curWifiMode) is "go". In any other mode the
     * user is told to switch to access-point mode first.
     */
    private void chooseNetworkToJoin() {
        String curWifiMode = (String) Settings.getValue(settings, "curWifiMode");
        if (!curWifiMode.equals("go")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.cannotJoinNetwork);
            builder.setMessage(R.string.switchToAPMode);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.create().show();
        } else {
            showBusy();
            // The busy indicator set here stays up through every retry and is cleared by whichever
            // branch of tryToGetNetworksList ends the flow.
            tryToGetNetworksList(0, 5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        wifiMode = (SettingSpinner) view.findViewById(R.id.wifiMode);
        // A value picked in the spinner is not sent straight away. setWifiMode confirms it first
        // and can revert the spinner.
        wifiMode.setOnValueChangedListener(new SettingSpinner.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                setWifiMode((String) value);
            }
        });
        setAPPassword = (Button) view.findViewById(R.id.apPassword);
        setAPPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApPassword();
            }
        });
        joinWifiNetwork = (Button) view.findViewById(R.id.clientNetwork);
        joinWifiNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseNetworkToJoin();
            }
        });
        blueToothEnable = (Switch) view.findViewById(R.id.blueToothEnable);
        blueToothEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is sent at once with only the key and the new state, with no
                // callbacks.
                setValue("blueToothEnable", isChecked);
            }
        });
        lfrfEnable = (Switch) view.findViewById(R.id.lfrfEnable);
        lfrfEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setValue("lfrfEnable", isChecked);
            }
        });
        lteEnable = (Switch) view.findViewById(R.id.lteEnable);
        // The LTE availability check runs once, when the view is created. Without LTE, no listener
        // is attached and the switch and its label are removed from the layout.
        if (camera.getStatus().isLTEAvailable())
            lteEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setValue("lteEnable", isChecked);
                }
            });
        else {
            lteEnable.setVisibility(View.GONE);
            view.findViewById(R.id.lteEnableLabel).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        wifiMode.sync(settings, "wifiMode");
        // wpaConfig is read as a map. When it has a WPA_SSID, the join button shows that network's
        // name instead of the generic label.
        String wpaSSID = (String) ((Map<String, Object>) Settings.getValue(settings, "wpaConfig")).get("WPA_SSID");
        if (wpaSSID != null)
            joinWifiNetwork.setText(wpaSSID);
        else
            joinWifiNetwork.setText(R.string.joinNetwork);
        // setChecked calls the listeners attached in onCreateView whenever the state changes, so
        // these lines can pass through setValue. The values are cast from Object and unboxed as
        // booleans.
        blueToothEnable.setChecked((boolean) Settings.getValue(settings, "blueToothEnable"));
        lfrfEnable.setChecked((boolean) Settings.getValue(settings, "lfrfEnable"));
        lteEnable.setChecked((boolean) Settings.getValue(settings, "lteEnable"));
    }
}
