/*
 * Tests the login and register screens against the stub host. A login saves the user name and
 * login flag through SetMgr and sets the session id and user on MyApplication. It then either
 * returns RESULT_OK to a caller, when a "mark" extra is given, or opens MainActivity. Wrong
 * passwords, unknown users, empty fields and taken names are refused with toasts. A user
 * registered from the login screen is logged in once the register result comes back.
 */
package cn.evvomex.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.main.MainActivity;
import cn.evvomex.utils.impl.SetMgr;

@RunWith(RobolectricTestRunner.class)
public class LoginActvityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * A null mark leaves the extra out, which opens the screen as a login of its own, while
     * "login" marks one started by a caller.
     */
    private static LoginActvity open(String mark) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActvity.class);
        if (mark != null) {
            intent.putExtra("mark", mark);
        }
        return Robolectric.buildActivity(LoginActvity.class, intent).setup().get();
    }

    /**
     * Fills both fields and clicks login, with empty strings kept as given so the input checks can
     * be tested.
     */
    private static void login(LoginActvity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.edit_username)).setText(user);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void aKnownUserLogsInAndReturnsToTheCaller() {
        LoginActvity activity = open("login");
        login(activity, "zhangsan", "123456");
        Host.waitFor(activity::isFinishing);
        Host.idle();
        // The result code is read after idling, once finish has run on the main looper.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("zhangsan", SetMgr.GetString("user_name", ""));
        assertEquals("", SetMgr.GetString("user_password", "")); // the password is not kept on the device
        assertTrue(SetMgr.GetBoolean("user_login", false));
        MyApplication application = (MyApplication) activity.getApplication();
        // 101 is the local user id that the stub host gives zhangsan.
        assertEquals(101, application.GetLocalUserID());
        assertFalse(MyApplication.m_szSessionId.isEmpty());
        // started for a result, it goes back to its caller instead of opening the main screen
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLoginOfItsOwnOpensTheMainScreen() {
        LoginActvity activity = open(null);
        login(activity, "lisi", "654321");
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
        // still returns it.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordOrUnknownUserIsRefused() {
        LoginActvity activity = open("login");
        login(activity, "zhangsan", "wrong");
        Host.waitFor(() -> "您输入的密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the application logged out and the button enabled for another
        // try.
        assertFalse(((MyApplication) activity.getApplication()).IsLogin());
        assertTrue(activity.findViewById(R.id.button_login).isEnabled());
        assertFalse(activity.isFinishing());

        login(activity, "nobody", "123456");
        Host.waitFor(() -> "您输入的帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((MyApplication) activity.getApplication()).IsLogin());
    }

    @Test
    public void anEmptyUserNameOrPasswordSendsNothing() {
        LoginActvity activity = open("login");
        login(activity, "", "123456");
        // These toasts are checked without waiting, since an empty field stops the login before
        // any request.
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        login(activity, "zhangsan", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // the button is only disabled once a request goes out
        assertTrue(activity.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void theCheckboxShowsAndHidesThePassword() {
        LoginActvity activity = open(null);
        EditText password = activity.findViewById(R.id.edit_password);
        CheckBox visible = activity.findViewById(R.id.checkbox_visible);
        visible.setChecked(true);
        // When checked, the password field drops its PasswordTransformationMethod, and when
        // unchecked it gets one back.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        visible.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aUserRegisteredThereIsLoggedInOnReturn() {
        LoginActvity login = open("login");
        ((TextView) login.findViewById(R.id.base_right1)).performClick();
        // The register screen is started for a result, and the same request intent is used both to
        // build RegisterActivity and to deliver its result back.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), request.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        ((EditText) register.findViewById(R.id.edit_username)).setText("zhaoliu");
        ((EditText) register.findViewById(R.id.edit_password)).setText("abc123");
        register.findViewById(R.id.button_register).performClick();
        Host.waitFor(register::isFinishing);

        // The register screen's result code is handed to the login screen with no data, and the
        // login screen then finishes with zhaoliu logged in.
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), null);
        Host.waitFor(login::isFinishing);
        assertEquals("zhaoliu", SetMgr.GetString("user_name", ""));
        assertEquals("zhaoliu", ((MyApplication) login.getApplication()).GetLocalUserInfo().m_szUserName);
    }

    @Test
    public void aTakenNameIsNotRegistered() {
        // Built without an intent, since no caller is needed to check the refusal.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.edit_username)).setText("zhangsan");
        ((EditText) register.findViewById(R.id.edit_password)).setText("x");
        register.findViewById(R.id.button_register).performClick();
        Host.waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration keeps the register screen open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void thePasswordButtonOpensTheRegisterScreenWithItsFlag() {
        LoginActvity activity = open(null);
        activity.findViewById(R.id.button_password).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // button_password opens RegisterActivity with flag "1", unlike the register path reached
        // through base_right1.
        assertEquals("1", intent.getStringExtra("flag"));
    }
}
