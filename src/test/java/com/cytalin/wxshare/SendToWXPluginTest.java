/*
 * Tests the SendToWXPlugin module through UniRuntime.call, with a WeChat package installed by
 * UniRuntime.installWeChat. Each send test checks the boolean the callback returns, then reads the
 * intent the call started and checks the extras WeChat would receive. Without the package, the
 * call reports false and starts nothing. The last test starts the app's own WeChat entry activity
 * and checks that it closes.
 */
package com.cytalin.wxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.lannolin.soemoji.UniRuntime;
import cn.lannolin.soemoji.wxapi.WXEntryActivity;

import com.cytalin.imagetool.ImagePluginTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendToWXPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes the next started intent off Robolectric's queue, so each test sees only what its own
     * call sent. With none started, getComponent throws a NullPointerException.
     */
    private static Intent sentToWeChat() {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UniRuntime.WECHAT, sent.getComponent().getPackageName());
        return sent;
    }

    @Test
    public void emojiReachesAChat() throws Exception {
        UniRuntime.installWeChat();
        String emoji = ImagePluginTest.picture(folder, Color.BLUE);

        // The same one-colour PNG serves as both emoji and thumbnail; scene 0 in the options
        // should come back as the intent's scene extra below.
        assertEquals(true, UniRuntime.call("SendToWXPlugin", "sendEmojiObject",
                "{\"shareImg\":\"" + emoji + "\",\"APP_ID\":\"wx0\",\"scene\":0,\"thumb\":\"" + emoji
                        + "\",\"summary\":\"hi\"}"));
        Intent sent = sentToWeChat();
        // The default of -1 tells a missing extra apart from scene 0.
        assertEquals(0, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals(emoji, sent.getStringExtra("_wxemojiobject_emojiPath"));
        assertEquals("hi", sent.getStringExtra("_wxobject_description"));
        byte[] thumbData = sent.getByteArrayExtra("_wxobject_thumbdata");
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, thumb);
        assertEquals("image/png", thumb.outMimeType);
        // The 400 by 300 source must come back as a 150 by 150 PNG thumbnail.
        assertEquals(150, thumb.outWidth);
        assertEquals(150, thumb.outHeight);
    }

    @Test
    public void videoReachesTheTimeline() throws Exception {
        UniRuntime.installWeChat();

        assertEquals(true, UniRuntime.call("SendToWXPlugin", "sendVideoObject",
                "{\"media\":\"/sdcard/a.mp4\",\"APP_ID\":\"wx0\",\"scene\":1}"));
        Intent sent = sentToWeChat();
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("/sdcard/a.mp4", sent.getStringExtra("_wxvideofileobject_filePath"));
    }

    @Test
    public void withoutWeChatNothingIsSent() throws Exception {
        // No installWeChat here. With call's activity check on, the plugin reports false and
        // Robolectric records no started activity.
        assertEquals(false, UniRuntime.call("SendToWXPlugin", "sendVideoObject",
                "{\"media\":\"/sdcard/a.mp4\",\"APP_ID\":\"wx0\",\"scene\":0}"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Return from WeChat: WeChat starts the app's declared entry activity, which closes itself. */
    @Test
    public void entryActivityOpensAndCloses() throws Exception {
        ComponentName entry = new ComponentName("cn.lannolin.soemoji", "cn.lannolin.soemoji.wxapi.WXEntryActivity");
        // The manifest must export the entry activity, because WeChat starts it from another
        // package.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(entry, 0).exported);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().setComponent(entry)).create().get();
        // Already true right after create, because the activity finishes during onCreate.
        assertTrue(activity.isFinishing());
    }
}
