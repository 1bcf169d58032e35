/*
 * Runs a uni-app module method off a device. start reads the module, method and options from
 * system properties, installs a WeChat package when the module is SendToWXPlugin, then prints the
 * callback's value and any activity the call started. call finds the class in the plugin registry
 * asset and invokes the method with a CompletableFuture as its callback, and await drives the main
 * looper until that future completes; the plugin tests reuse both.
 */
package cn.lannolin.soemoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the uni-app runtime's part and no more, with Robolectric standing in for the
 * device. It looks the module up in dcloud_uniplugins.json, creates it, hands it the app's
 * context, calls its @UniJSMethod with the JSON options, waits for the callback and prints it.
 * Run from the README with -Dmodule, -Dmethod and -Doptions; the tests call it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class UniRuntime {
    public static final String WECHAT = "com.tencent.mm";

    @Test
    public void start() throws Exception {
        String module = System.getProperty("module");
        if ("SendToWXPlugin".equals(module)) {
            // Needed before call, which turns on Robolectric's activity check: after that,
            // starting an activity that no installed package declares throws instead of being
            // recorded.
            installWeChat();
        }
        System.out.println("callback: " + call(module, System.getProperty("method"), System.getProperty("options")));
        // Removes the recorded intent from Robolectric's queue, and gives null when the call
        // started nothing.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent != null) {
            System.out.println("reached WeChat: " + sent);
            for (String key : sent.getExtras().keySet()) {
                Object value = sent.getExtras().get(key);
                System.out.println("  " + key + " = " + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
            }
        }
    }

    /** Calls a module's method as the runtime does and returns what its callback received. */
    public static Object call(String module, String method, String options) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device starts no activity that no installed app declares.
        shadowOf(app).checkActivities(true);
        JSONObject registry;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String className = null;
        // The asset holds nativePlugins, a list of groups, each with a plugins array of name and
        // class entries. If several names match, the last one wins; with none, className stays
        // null and Class.forName throws a NullPointerException.
        for (Object group : registry.getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                if (module.equals(((JSONObject) plugin).getString("name"))) {
                    className = ((JSONObject) plugin).getString("class");
                }
            }
        }
        UniModule instance = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
        // Set before any method runs, as the runtime does, so the module reaches the application
        // through getContext.
        instance.mWXSDKInstance = new UniModule.Instance(app);
        CompletableFuture<Object> received = new CompletableFuture<>();
        for (Method m : instance.getClass().getMethods()) {
            // Every public method with this name and the annotation is invoked on this thread,
            // whatever its uiThread says. A signature other than (JSONObject, UniJSCallback) makes
            // invoke throw, and with no match nothing completes the future.
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                m.invoke(instance, JSON.parseObject(options), (UniJSCallback) received::complete);
            }
        }
        return await(received);
    }

    /** Waits up to a minute for a result, running the main looper's messages meanwhile. */
    public static <T> T await(CompletableFuture<T> result) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, so work a module posts there gets done;
            // the 10 ms sleep gives other threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Once the future is done this returns at once; after the 60-second deadline the 1 ms wait
        // ends in a TimeoutException.
        return result.get(1, TimeUnit.MILLISECONDS);
    }

    /** WeChat's stand-in: the app installed with the activity that receives shares. */
    public static void installWeChat() {
        // An exported activity in the WECHAT package, so an intent naming that package and class
        // resolves under the activity check that call turns on.
        ActivityInfo entry = new ActivityInfo();
        entry.packageName = WECHAT;
        entry.name = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
        entry.exported = true;
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WECHAT;
        weChat.activities = new ActivityInfo[]{entry};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }
}
