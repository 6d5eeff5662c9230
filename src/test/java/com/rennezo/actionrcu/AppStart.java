package com.rennezo.actionrcu;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host: mvn -B test -Dtest=AppStart [-Dstart.seconds=20].
 * Prints each screen it moves to and saves the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).create().start().resume().visible();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
        ScreenState shown = null;
        while (System.currentTimeMillis() < end && !app.get().isFinishing()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ScreenState state : ScreenState.values()) {
                if (state != shown && ScreenManager.isScreenVisible(state)) {
                    System.out.println("screen: " + state);
                    shown = state;
                }
            }
        }
        System.out.println(app.get().isFinishing() ? "finished" : "time is up");
        View window = app.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        app.pause();
    }
}
