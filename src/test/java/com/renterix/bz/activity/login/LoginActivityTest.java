/*
 * Drives the login screen against the test backend by filling the two fields, tapping login and
 * then checking toasts, stored preferences and the next started screen. The login helper does the
 * typing and clicking. When a message is expected, it waits for that toast and for the button to
 * be enabled again, then checks that the screen stayed open and no username was stored. The
 * network test stops the backend and restarts it in a finally block so that later tests find it
 * running.
 */
package com.renterix.bz.activity.login;

import android.widget.EditText;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.server.BackendServer;
import com.renterix.bz.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Rebuilt in setUp for each test, so no test sees another's typed text or finishing state.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // where 我的's logout lands: a plain intent
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types mobile and password, taps login and waits until a toast says expected (null: none wanted). */
    private void login(String mobile, String password, final String expected) throws Exception {
        ((EditText) activity.findViewById(R.id.et_login_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        // The reply arrives off the main thread, so results are polled with TestSupport.idleUntil
        // rather than read right after the click.
        activity.findViewById(R.id.btn_login).performClick();
        if (expected != null) {
            // String.valueOf turns a missing toast into "null", so startsWith never throws before
            // the first toast. Requiring an enabled button as well means the check passes only
            // once the request has ended.
            assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(expected)
                    && activity.findViewById(R.id.btn_login).isEnabled()));
            assertFalse(activity.isFinishing());
            // The empty string is pref's default, so this holds whether the key was never written
            // or written empty.
            assertEquals("", pref("username"));
        }
    }

    /**
     * A missing key reads as "".
     */
    private String pref(String key) {
        return PrefUtils.getString(MyApplication.getAppContext(), key, "");
    }

    @Test
    public void loginWithAUserOfTheServerStoresItAndOpensMain() throws Exception {
        // A null expected skips the toast wait, so success is checked below instead.
        login("13800000000", "123456", null);
        assertTrue(TestSupport.idleUntil(() -> activity.isFinishing()));
        // The stored username is the id the server returns, not the mobile number that was typed.
        assertEquals("oUser0001", pref("username"));
        assertEquals("123456", pref("password"));
        // Only non-empty is checked, because the token's value comes from the server.
        assertFalse(pref("phone_token").isEmpty());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalsAndEmptyFieldsShowAMessageAndStay() throws Exception {
        // A wrong password, a mobile of only spaces (so blank input counts as empty), and an empty
        // password each keep the screen open.
        login("13800000000", "654321", "手机号或密码错误");
        login("   ", "123456", "请输入手机号和密码");
        login("13800000000", "", "请输入手机号和密码");
    }

    @Test
    public void networkFailureShowsTheError() throws Exception {
        // Starting and stopping leaves nothing answering, so the request fails. Only the message
        // prefix is matched because the error text follows it.
        BackendServer.start().stop();
        try {
            login("13800000000", "123456", "登录失败:");
        } finally {
            // Restarted in finally so that a failed assertion does not leave the backend down for
            // other tests.
            BackendServer.start();
        }
    }
}
