/*
 * Runs the shared web-tab checks on the 分享 tab and adds one check of the share helper that a
 * type-3 share opens. With WeChat absent, the helper only shows a toast. Once the WeChat package
 * is installed, the same intent sends the text to WeChat's image-share screen.
 */
package com.renterix.bz.activity.fragment;

import android.content.Intent;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The 分享 tab (FXFragment): the web tab jobs, and the share helper its share opens. */
public class FXFragmentTest extends WebTabChecks {

    public FXFragmentTest() {
        super(R.id.main_tab_fx, "fx", AppUrl.FX_URL);
    }

    @Test
    public void shareHelperSendsTheLinkToWeChatOrSaysWeChatIsMissing() throws Exception {
        // Share type 3 with a share domain set makes share hand off to ShareActivity instead of
        // showing the board.
        MyApplication.getSingleton().getConfig().setShareType("3");
        MyApplication.getSingleton().getShareConfig().setShareDomain("bz.example");
        share("W", "1");
        Intent helper = next();
        // The helper is built twice from one intent, so the only difference between the two runs
        // is whether WeChat is installed.
        Robolectric.buildActivity(ShareActivity.class, helper).setup();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        TestSupport.installPackage("com.tencent.mm");
        Robolectric.buildActivity(ShareActivity.class, helper).setup();
        Intent sent = next();
        assertWeChat(sent, "ShareImgUI");
        // The sent text is the title and the wxurl extra joined by a newline: "T" + "\n" + "W".
        assertEquals("T\nW", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
