/*
 * Checks how the app finds PCs on loopback and picks one: a lone PC is connected straight away,
 * several fill the PC list, refresh empties and refills it, a refused PC brings the list back, and
 * a lost PC is reconnected when it returns. PCs use distinct TCP ports across tests, and rows
 * reads the list as "name address" strings built from each row's two text views.
 */
package com.rennezo.actionrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryTest extends AppTestBase {
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is inflated anew from the adapter with no recycled view; a missing adapter
        // gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.listitem_pclistitem_textView_pc_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.listitem_pclistitem_textView_pc_ip)).getText());
        }
        return rows;
    }

    static void tap(ListView list, String row) {
        int position = rows(list).indexOf(row);
        // The row's adapter position serves as both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    ListView awaitList(AppActivity activity, int count) throws Exception {
        awaitScreen(ScreenState.PCLIST);
        ListView list = activity.findViewById(R.id.screen_pclist_listView_items);
        // Waits for exactly count rows, so an extra answering PC would make this time out.
        idleUntil(count + " rows", () -> rows(list).size() == count);
        return list;
    }

    @Test
    public void singlePcIsSelectedAtStart() throws Exception {
        Pc pc = startPc("name=Studio", "port=4211");
        launch();
        awaitScreen(ScreenState.MAIN);
        assertFalse(ScreenManager.isScreenVisible(ScreenState.PCLIST));
        idleUntil("the PC to see the app", () -> pc.printed("connected"));
    }

    @Test
    public void listsEveryPcThatAnswers() throws Exception {
        startPc("name=Studio", "port=4212");
        startPc("name=Office", "port=4213");
        ListView list = awaitList(launch(), 2);
        assertTrue(rows(list).contains("Studio 127.0.0.1"));
        assertTrue(rows(list).contains("Office 127.0.0.1"));
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.screen_pclist_layout_noPc).getVisibility());
    }

    @Test
    public void refreshClearsTheListAndDiscoveryFillsItAgain() throws Exception {
        startPc("name=Studio", "port=4214");
        startPc("name=Office", "port=4215");
        AppActivity activity = launch();
        ListView list = awaitList(activity, 2);
        View refresh = activity.findViewById(R.id.screen_pclist_imageView_refresh);
        refresh.performClick();
        // Refresh empties the adapter and starts the spinner animation at once, before any idling;
        // it counts as done only when both PCs are back and the animation is cleared.
        assertNotNull(refresh.getAnimation());
        assertEquals(0, list.getAdapter().getCount());
        idleUntil("the list again", () -> rows(list).size() == 2 && refresh.getAnimation() == null);
    }

    @Test
    public void tappingAPcConnectsAndARefusedOneBringsTheListBack() throws Exception {
        startPc("name=Studio", "port=4216");
        Pc office = startPc("name=Office", "port=4217");
        AppActivity activity = launch();
        ListView list = awaitList(activity, 2);
        // Stopped after it is listed, so its row stays while a connection to it is refused.
        office.stop();
        // The adapter in use is kept to see when a new one replaces it after the refusal.
        ListAdapter shown = list.getAdapter();
        tap(list, "Office 127.0.0.1");
        idleUntil("the list after the refusal", () -> list.getAdapter() != shown);
        assertTrue(ScreenManager.isScreenVisible(ScreenState.PCLIST));
        assertNull(DiscoveryClient.getInstance().tcpSocket);
        tap(list, "Studio 127.0.0.1");
        awaitScreen(ScreenState.MAIN);
    }

    @Test
    public void lostPcBringsTheListBackAndIsReconnectedWhenItReturns() throws Exception {
        Pc pc = startPc("name=Studio", "port=4218");
        launch();
        awaitScreen(ScreenState.MAIN);
        pc.stop();
        awaitScreen(ScreenState.PCLIST);
        // A new process with the same name and port, which the app is expected to find and connect
        // to again without a tap.
        Pc back = startPc("name=Studio", "port=4218");
        awaitScreen(ScreenState.MAIN);
        idleUntil("the PC to see the app", () -> back.printed("connected"));
    }
}
