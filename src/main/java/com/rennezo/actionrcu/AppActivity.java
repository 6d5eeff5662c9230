/*
 * Sets up the app's single activity. It stores the application context for other classes, keeps
 * the screen on, and passes lifecycle and key events to a MainController. Key presses go to the
 * controller first, and the platform handler runs only when the controller does not consume them.
 */
package com.rennezo.actionrcu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

public class AppActivity extends Activity {

    MainController controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else runs, because DiscoveryClient reads this context to look up
        // device identifiers when discovery starts.
        AppContextHolder.appContext = getApplicationContext();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        controller = new MainController();
        controller.start(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (controller !=null) {
            result = controller.handleKey(keyCode,event);
        }
        if (result == false) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Pausing ends discovery and any open connection, so onResume has to start discovery again
        // from scratch.
        controller.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.resume();
    }

}
