/*
 * Shows a camera's name and description from the "info" setting map, plus a button that opens an
 * InfoDialogFragment for the camera. onFinishInflate finds the views and wires a tap on the drawer
 * contents that switches the description between end-ellipsis and marquee truncation. Outside edit
 * mode it also blanks the texts and hides the button, and refreshView later fills the texts from
 * settings and shows the button.
 */
package com.renvovex.live.drawers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvovex.live.R;
import com.renvovex.live.fragments.InfoDialogFragment;
import com.renvovex.live.util.Settings;
import com.renvovex.live.widgets.Drawer;

import java.util.Map;

public class InfoDrawer extends Drawer {
	private TextView cameraName;
	private TextView cameraDescription;
	private Button moreInfo;
	
	public InfoDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void refreshView()
	{
		super.refreshView();
		@SuppressWarnings("unchecked")
		Map<String, String> info = (Map<String, String>) Settings.getValue(settings, "info");
		cameraName.setText(info.get("INFO_NAME"));
		// Truncation goes back to end-ellipsis on every refresh, which undoes a marquee the user
		// toggled on.
		cameraDescription.setEllipsize(TextUtils.TruncateAt.END);
		cameraDescription.setText(info.get("INFO_DESCRIPTION"));
		moreInfo.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected String[] getFunctions()
	{
		return new String[] { "info" };
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();		
		drawerContents.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (cameraDescription.getEllipsize() == TextUtils.TruncateAt.END)
				{
					cameraDescription.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				}
				else
				{
					cameraDescription.setEllipsize(TextUtils.TruncateAt.END);
				}

			}
		});		
		cameraName = (TextView) findViewById(R.id.cameraName);
		cameraDescription = (TextView) findViewById(R.id.cameraDescription);
		moreInfo = (Button) findViewById(R.id.moreInfo);
		moreInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new InfoDialogFragment(getCamera()).show(((Activity)getContext()).getFragmentManager(), "info");
			}
		});
		if (!isInEditMode())
		{
			// Hide until data loads
			cameraName.setText("");
			cameraDescription.setText("");
			moreInfo.setVisibility(View.INVISIBLE);
		}
	}
}
