package com.telbevex.host;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;

/** The host app's activity, as Cordova's app template makes it. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
