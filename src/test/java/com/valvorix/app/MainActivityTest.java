/*
 * Checks that starting MainActivity loads both plugins under their page names, registers
 * CDouGongMan's pay-result receiver, and leaves WxManager with an API.
 */
package com.valvorix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesAndLoadsBothPluginsAndSetsUpWxManager() {
        // setup runs onCreate, where the bridge creates and loads each registered plugin.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getPlugin("CAliPayMan") instanceof CAliPayMan);
        assertTrue(activity.getPlugin("CDouGongMan") instanceof CDouGongMan);
        // CDouGongMan.load registered its pay-result receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(CDouGongMan.ACTION_WX_PAY_RESULT)));
        // WxManager holds an API once the activity has started.
        assertNotNull(WxManager.getApi());
    }
}
