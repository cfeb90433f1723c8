/*
 * Title screen with three buttons: one opens the camera grid with a fade, one opens the help
 * document in PdfActivity, and the logo opens a web page in an external browser. While in front it
 * resets the camera Wi-Fi mode and enables Wi-Fi control, which is disabled again on pause. It
 * extends Activity directly, so it does not get the Camera resume and pause hooks of the shared
 * base activity.
 */
package com.renvovex.live.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.renvovex.live.R;
import com.renvovex.live.camera.Camera;
import com.renvovex.live.util.WiFiStateController;

public class TitleActivity extends Activity {
    Button helpButton;
    Button connectButton;
    ImageButton renvoVexButton;
    WiFiStateController wifiStateController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No callback is given, since this screen has nothing to redraw when Wi-Fi changes.
        wifiStateController = new WiFiStateController(this, null);

        setContentView(R.layout.title_layout);

        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivity(new Intent(TitleActivity.this, HomeActivity.class));
                // Same fade pair HomeActivity uses when going back, so moving between the two
                // screens looks alike.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        helpButton = (Button) findViewById(R.id.showHelpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                startActivity(new Intent(TitleActivity.this, PdfActivity.class));
            }
        });

        renvoVexButton = (ImageButton) findViewById(R.id.renvoVexButton);
        renvoVexButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // ACTION_VIEW with an http URI hands the page to whatever browser the device
                // offers.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.camera-vendor.example"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wi-Fi mode is reset each time this screen returns to front, before Wi-Fi control is
        // enabled again.
        Camera.resetWiFiMode();
        wifiStateController.enableWiFiControl();
    }

    @Override
    protected void onPause() {
        // Wi-Fi control is disabled before super.onPause, mirroring the order used in
        // HomeActivity.
        wifiStateController.disableWiFiControl();
        super.onPause();
    }
}
