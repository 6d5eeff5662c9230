/*
 * Drives the screens from lifecycle and network events. start builds the root layout and the
 * screens. resume registers as the client's listener, starts discovery, shows the splash or wait
 * screen, and schedules automatic host selection 2.5 s later. stop cancels the timer and
 * discovery. Network callbacks arrive on background threads and are posted to the UI thread as
 * small runnables that switch screens.
 */
package com.rennezo.actionrcu;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rennezo.actionrcu.screens.PcListScreen;
import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import java.util.ArrayList;
import java.util.Timer;

public class MainController implements NetworkListener {

    Activity activity = null;
    Timer timer = null;
    ViewGroup container=null;

    /**
     * Starts true and is cleared by start. The first resume after creation therefore shows the
     * splash screen, while a resume after stop shows the wait screen.
     */
    boolean paused = true;

    void stop() {
        if(timer!=null) {
            timer.cancel();
        }
        DiscoveryClient.getInstance().stopDiscovery();
        paused = true;
        ScreenManager.getInstance().hideAll();
    }

    void start(Activity activity) {
        this.activity = activity;

        if (container==null) {
            container = new RelativeLayout(this.activity);
        }
        this.activity.setContentView(container,  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ScreenManager.getInstance().createScreens(this.activity,container);

        paused = false;
    }

    @Override
    public void onStatus(RecordingStatus status) {
        activity.runOnUiThread(new StatusUpdateRunnable(this,status));
    }

    /**
     * Name of the last connected host, which onHostFound uses to reconnect to that same host
     * automatically.
     */
    String deviceName = "";
    @Override
    public void onConnected(RemoteHost host) {
        deviceName = host.name;
        activity.runOnUiThread(new ShowMainRunnable(this));
    }

    @Override
    public void onConnectFailed(RemoteHost host, int port) {
        activity.runOnUiThread(new ShowListRunnable(this));
    }

    /**
     * Back is consumed only on the host list or the main screen, where it opens the exit dialog;
     * anywhere else the activity's default handling runs.
     */
    boolean handleKey(int code,KeyEvent event) {
        boolean result = false;
        if (code == KeyEvent.KEYCODE_BACK) {
            if ((ScreenManager.isScreenVisible(ScreenState.PCLIST)) ||  (ScreenManager.isScreenVisible(ScreenState.MAIN))) {
                new ExitDialog(activity);
                result = true;
            }
        }
        return result;
    }

    void resume() {
        DiscoveryClient.getInstance().setListener(this);
        DiscoveryClient.getInstance().startDiscovery();
        ScreenManager.getInstance().hideAll();
        if (!paused) {
            ScreenManager.showScreen(ScreenState.SPLASH);
        }
        else {
            ScreenManager.showScreen(ScreenState.WAIT);
        }
        // A new timer is created on each resume because a cancelled Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(new DelayedScanTask(this), 2500);
    }

    /**
     * Runs on the UI thread 2.5 s after resume. With exactly one host found it connects directly;
     * with none or several it shows the list screen.
     */
    void autoSelectDevice() {
        ScreenManager.getInstance().hideAll();

        ArrayList<RemoteHost> hosts = DiscoveryClient.getInstance().getDevices();
        if (hosts.size()==1) {
            DiscoveryClient.getInstance().connectTo(hosts.get(0));
        }
        else {
            ScreenManager.showScreen(ScreenState.PCLIST);
        }
    }

    @Override
    public void onConnectionLost() {
        activity.runOnUiThread(new ShowListOnFailRunnable(this));
    }

    /**
     * Runs on DiscoveryThread. When the list is visible it is refreshed, and if the only host
     * found has the previously connected name, the client reconnects to it.
     */
    @Override
    public void onHostFound() {
        if (ScreenManager.isScreenVisible(ScreenState.PCLIST)) {
            PcListScreen screen = (PcListScreen)ScreenManager.getScreen(ScreenState.PCLIST);
            screen.showOnUiThread();

            ArrayList<RemoteHost> hosts = DiscoveryClient.getInstance().getDevices();
            if ((hosts.size()==1) && (hosts.get(0).name.equals(deviceName))) {
                DiscoveryClient.getInstance().connectTo(hosts.get(0));
            }

        }
    }
}
