package com.rennezo.actionrcu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: mvn -B test -Dtest=AppStart [-Dstart.seconds=20].
 * Prints each screen it moves to, saves the last one to target/screen.png, then pauses the app.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        AppActivity activity = launch();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
        ScreenState shown = null;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            idle(50);
            for (ScreenState state : ScreenState.values()) {
                if (state != shown && ScreenManager.isScreenVisible(state)) {
                    System.out.println("screen: " + state);
                    shown = state;
                }
            }
        }
        System.out.println(activity.isFinishing() ? "finished" : "time is up");
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on launch having made the
        // window visible and laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, as it does after a Maven build.
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
