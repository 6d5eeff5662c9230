/*
 * With no PC running, checks that the splash shows first, lasts at least 2.5 seconds, and gives
 * way to a PC list showing its empty-state layout instead of the list.
 */
package com.rennezo.actionrcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void showsSplashThenEmptyListWhenNoPcAnswers() throws Exception {
        long start = System.currentTimeMillis();
        AppActivity activity = launch();
        assertTrue(ScreenManager.isScreenVisible(ScreenState.SPLASH));
        awaitScreen(ScreenState.PCLIST);
        // Measured from before launch in real time, which idling keeps pace with.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_pclist_layout_noPc).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_pclist_listView_items).getVisibility());
    }
}
