/*
 * Checks the main screen against a running PC and against hand-built statuses: status fields and
 * webcam previews, record and stream buttons driven by keys, the not-active screen, the exit
 * dialog, ports freed on pause, and the rules of showStatus. Colours are compared by sampling one
 * pixel, and connect hands a test one PC whose first status is already shown.
 */
package com.rennezo.actionrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennezo.actionrcu.screens.MainScreen;
import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramSocket;

public class MainScreenTest extends AppTestBase {
    AppActivity activity;

    /**
     * Samples pixel (5,5), so the drawable must be a BitmapDrawable at least six pixels square,
     * and two images that match at that pixel count as equal.
     */
    int color(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getPixel(5, 5);
    }

    int color(int drawable) {
        return color(activity.getDrawable(drawable));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void connect(String... options) throws Exception {
        startPc(options);
        activity = launch();
        awaitScreen(ScreenState.MAIN);
        // The engine text serves as the sign that a first status has been shown.
        idleUntil("the first status", () -> text(R.id.textView_engine_value).length() > 0);
    }

    @Test
    public void showsTheLiveStatusOfAStreamingPc() throws Exception {
        // mode=3 is expected to swap the record buttons for the streaming ones, live=12 to show a
        // live badge, webcams=2 two previews, and the frame rate to turn the pointer.
        connect("name=Studio", "port=4221", "mode=3", "live=12", "webcams=2", "engine=nvenc", "record=show.mp4", "fps=20");
        assertEquals("nvenc", text(R.id.textView_engine_value));
        assertEquals("show.mp4", text(R.id.textView_recName));
        assertTrue(text(R.id.textView_hdd_value).matches("\\d+\\.\\d GB"));
        assertEquals(View.GONE, visibility(R.id.layout_buttonsRecord));
        assertEquals(View.VISIBLE, visibility(R.id.layout_buttonsStreaming));
        assertEquals(color(R.drawable.arc_info_box_live_twitch), color(((ImageView) activity.findViewById(R.id.imageView_live_value)).getDrawable()));
        assertEquals(View.VISIBLE, visibility(R.id.imageView_mic));
        assertEquals(View.VISIBLE, visibility(R.id.imageView_webcam_indicator));
        for (int preview : new int[] { R.id.imageView_webcam1, R.id.imageView_webcam2 }) {
            assertEquals(View.VISIBLE, visibility(preview));
            // The PC renders moving colour bands, so a black sample means no frame reached this
            // preview.
            assertNotEquals(Color.BLACK, color(((ImageView) activity.findViewById(preview)).getDrawable()));
        }
        View pointer = activity.findViewById(R.id.imageView_hud_pointer);
        idleUntil("the pointer to turn", () -> pointer.getRotation() > 0);
    }

    @Test
    public void keysReachThePcAndItsNextStatusShowsTheState() throws Exception {
        connect("name=Studio", "port=4222", "progress=3600");
        Pc pc = pcs.get(0);
        Button record = activity.findViewById(R.id.button_cmd1);
        Button stop = activity.findViewById(R.id.button_cmd2);
        TextView label = activity.findViewById(R.id.textView_engine_label);
        assertEquals("Record", record.getText().toString());
        assertFalse(stop.isEnabled());
        assertEquals(View.GONE, visibility(R.id.progressBar_duration));
        record.performClick();
        // Each click sends one key to the PC, which logs it with its new state; the button text
        // follows once a later status carries that state.
        idleUntil("recording", () -> record.getText().toString().equals("Pause"));
        assertTrue(pc.printed("key 1 -> state 1"));
        assertTrue(stop.isEnabled());
        assertEquals(activity.getColor(R.color.aRcu_red), label.getCurrentTextColor());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar_duration));
        assertTrue(text(R.id.textView_recDuration).matches("00:00:0\\d"));
        // Clicking again while recording sends key 2 and pauses.
        record.performClick();
        idleUntil("paused", () -> record.getText().toString().equals("Resume"));
        assertTrue(pc.printed("key 2 -> state 2"));
        assertEquals(activity.getColor(R.color.aRcu_blue), label.getCurrentTextColor());
        // Clicking while paused sends key 1 again, which on the PC resumes without clearing the
        // time recorded so far.
        record.performClick();
        idleUntil("resumed", () -> record.getText().toString().equals("Pause"));
        stop.performClick();
        idleUntil("stopped", () -> record.getText().toString().equals("Record"));
        assertTrue(pc.printed("key 3 -> state 0"));
        // Changes the mode on the running PC through its standard input; the stream button shows
        // once a status carries mode 3.
        pc.set("mode=3");
        Button stream = activity.findViewById(R.id.button_cmdStreaming);
        idleUntil("the stream button", () -> stream.isShown());
        stream.performClick();
        idleUntil("streaming", () -> stream.getText().toString().equals(activity.getString(R.string.stop_streaming)));
        stream.performClick();
        idleUntil("stream stopped", () -> stream.getText().toString().equals(activity.getString(R.string.start_streaming)));
    }

    @Test
    public void disabledPcShowsTheNotActiveScreenUntilEnabled() throws Exception {
        Pc pc = startPc("name=Studio", "port=4223", "enabled=0");
        launch();
        awaitScreen(ScreenState.NOTACTIVE);
        pc.set("enabled=1");
        awaitScreen(ScreenState.MAIN);
        assertFalse(ScreenManager.isScreenVisible(ScreenState.NOTACTIVE));
    }

    @Test
    public void backKeyAsksBeforeTheAppExits() throws Exception {
        activity = launch();
        awaitScreen(ScreenState.PCLIST);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textView_dialog_exit_app_cancel).performClick();
        assertFalse(dialog.isShowing());
        idle(200);
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back press shows a new dialog, which is fetched again.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_dialog_exit_app_ok).performClick();
        idleUntil("the app to finish", () -> activity.isFinishing());
    }

    @Test
    public void pauseFreesThePortsAndResumeFindsThePcAgain() throws Exception {
        connect("name=Studio", "port=4224");
        app.pause();
        assertFalse(DiscoveryClient.getInstance().connected);
        // Opening these ports throws if the app still holds them; the PC sends its status
        // datagrams to 4197.
        new DatagramSocket(4198).close();
        new DatagramSocket(4197).close();
        idleUntil("the PC to see the app go", () -> pcs.get(0).printed("disconnected"));
        app.resume();
        // Resuming shows the wait screen at once, before discovery finds the PC again.
        assertTrue(ScreenManager.isScreenVisible(ScreenState.WAIT));
        awaitScreen(ScreenState.MAIN);
    }

    @Test
    public void mainScreenShowsTheDeviceId() {
        activity = launch();
        // Read right after launch with no PC, so the id is in place from startup: "id: " and eight
        // lowercase hex digits.
        assertTrue(text(R.id.textView_deviceId).matches("id: [0-9a-f]{8}"));
    }

    @Test
    public void statusRulesForDigitsDialDurationLiveTargetAndEngine() throws Exception {
        // No PC is started, so no incoming status replaces the one built here.
        activity = launch();
        MainScreen screen = (MainScreen) ScreenManager.getScreen(ScreenState.MAIN);
        RecordingStatus status = new RecordingStatus();
        status.state = 0;
        status.mode = 3;
        status.liveTarget = 99;
        status.displayValue = 1234;
        status.maxValue = 100;
        // 3725 s is 1 h, 2 min and 5 s, so the duration reads 01:02:05.
        status.durationSeconds = 3725;
        status.engineName = "";
        screen.showStatus(status);
        // A display value of 1234 is expected to show the digits 0, 3 and 4.
        assertEquals(color(R.drawable.arc_digit_0), color(((ImageView) activity.findViewById(R.id.imageView_digit1)).getDrawable()));
        assertEquals(color(R.drawable.arc_digit_3), color(((ImageView) activity.findViewById(R.id.imageView_digit2)).getDrawable()));
        assertEquals(color(R.drawable.arc_digit_4), color(((ImageView) activity.findViewById(R.id.imageView_digit3)).getDrawable()));
        assertEquals("01:02:05", text(R.id.textView_recDuration));
        // Live target 99 is expected to leave the live image empty.
        assertNull(((ImageView) activity.findViewById(R.id.imageView_live_value)).getDrawable());
        assertFalse(activity.findViewById(R.id.button_cmd1).isEnabled());
        View pointer = activity.findViewById(R.id.imageView_hud_pointer);
        // A display value above maxValue stops the pointer at 135 degrees, the end of the dial.
        idleUntil("the pointer to stop at the end of the dial", () -> pointer.getRotation() == 135.0f);
    }
}
