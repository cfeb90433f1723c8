/*
 * Base for settings screens that can warn about low-power LTE streaming; subclasses supply the
 * layout and call showLowPowerLTEAlert. The warning stops appearing for good once the user presses
 * the don't-remind button, which is recorded in a private preferences file.
 */
package com.renvovex.live.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renvovex.live.R;
import com.renvovex.live.util.NotificationDialog;

public class LteLowPowerSettingsFragment extends SettingsFragment {

    public LteLowPowerSettingsFragment(int layout_id){
        super(layout_id);
    }

    /**
     * Shows the warning dialog unless the notShowAgain flag in the "AlertLTELowPower" preferences
     * is set. A missing flag counts as false, so the first call always shows it.
     */
    protected void showLowPowerLTEAlert(){
        final SharedPreferences prefsSettings = getActivity().getSharedPreferences("AlertLTELowPower", Context.MODE_PRIVATE);
        if (!prefsSettings.getBoolean("notShowAgain", false)){
            View.OnClickListener onNowShowListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // commit writes the flag synchronously, so later calls see it at once.
                    SharedPreferences.Editor ed = prefsSettings.edit();
                    ed.putBoolean("notShowAgain", true);
                    ed.commit();
                }
            };
            NotificationDialog.show(
                    getActivity(),
                    R.string.enableLteLowPowerStreamingMsgTitle,
                    R.string.enableLteLowPowerStreamingMsgText,
                    null,
                    true,
                    onNowShowListener,
                    R.string.enableLteLowPowerStreamingBtnDontRemind,
                    R.string.ok,
                    true
                    );
        }
    }

}
