/*
 * Broadcasts the push SDK's action to the app's own package and checks which activity the receiver
 * starts. Action 10001 with a numeric newsid opens NewsDoubleDetailActivity with the id as a long
 * and topnews "y". Another action code, a missing id or a non-numeric id starts nothing.
 */
package cn.evvomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import cn.evvomex.activity.homePage.policy.NewsDoubleDetailActivity;
import cn.evvomex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Sends one push and returns the activity it started, or null if there is none. The payload
     * travels as UTF-8 bytes, and sendBroadcast only queues delivery, so Host.idle must run the
     * receiver before the started intent is read.
     */
    private static Intent push(int action, String payload) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.igexin.sdk.action.evvomex").setPackage(application.getPackageName());
        intent.putExtra("action", action);
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        application.sendBroadcast(intent);
        Host.idle();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void aNewsPushOpensThatNews() {
        Intent opened = push(10001, "{\"newsid\":\"88\",\"title\":\"双创周开幕\"}");
        assertEquals(NewsDoubleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(88L, opened.getLongExtra("newsid", 0));
        assertEquals("y", opened.getStringExtra("topnews"));
    }

    @Test
    public void otherActionsAndPayloadsOpenNothing() {
        assertNull(push(10002, "{\"newsid\":\"88\"}"));
        assertNull(push(10001, "{\"title\":\"没有编号\"}"));
        assertNull(push(10001, "{\"newsid\":\"abc\"}"));
    }
}
