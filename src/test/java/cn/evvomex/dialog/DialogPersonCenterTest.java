/*
 * Shows DialogPersonCenter over ServerProviderActivity for two types while logged in as zhangsan.
 * Type "4" shows the rejection title with the opinion stored under "opinion" in SetMgr. Its update
 * link closes the dialog and opens WriteCompanyAuthInfoActivity with isauth true. Type "1" offers
 * the contact link, which opens UserChatActivity for user 105 once the server answers.
 */
package cn.evvomex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.evvomex.R;
import cn.evvomex.activity.contacts.user.UserChatActivity;
import cn.evvomex.activity.homePage.server.ServerProviderActivity;
import cn.evvomex.activity.mine.authentication.WriteCompanyAuthInfoActivity;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.impl.SetMgr;

@RunWith(RobolectricTestRunner.class)
public class DialogPersonCenterTest {

    @Test
    public void aRejectedReviewShowsTheReasonAndLeadsToResubmittingOrToTheServiceChat() throws Exception {
        Host.start();
        Host.login("zhangsan", "123456");
        // The opinion is stored before the dialog is created, and the content text is checked
        // right after show.
        SetMgr.PutString("opinion", "营业执照照片不清晰");
        Activity activity = Robolectric.buildActivity(ServerProviderActivity.class).setup().get();
        DialogPersonCenter company = new DialogPersonCenter(activity, "4", null);
        company.show();
        // Title and content are joined with one space so a single assertion checks both.
        assertEquals("审核被拒绝 营业执照照片不清晰", ((TextView) company.findViewById(R.id.text_title)).getText() + " "
                + ((TextView) company.findViewById(R.id.text_content)).getText());
        company.findViewById(R.id.text_update).performClick();
        assertFalse(company.isShowing());
        Intent resubmit = shadowOf(activity).getNextStartedActivity();
        assertEquals(WriteCompanyAuthInfoActivity.class.getName(), resubmit.getComponent().getClassName());
        assertTrue(resubmit.getBooleanExtra("isauth", false));

        DialogPersonCenter person = new DialogPersonCenter(activity, "1", null);
        person.show();
        person.findViewById(R.id.text_contanct).performClick();
        // The chat opens only after a reply, so the loop peeks without consuming until an intent
        // is started; the next line then takes it.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(105, ((ImsUserInfo) chat.getParcelableExtra("cn.evvomex.ImsUserInfo")).m_ulUserID);
    }
}
