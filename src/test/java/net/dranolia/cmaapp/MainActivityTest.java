/*
 * Runs the app under Robolectric and drives the plugin through the web view's Cordova bridge. The
 * @Before method builds MainActivity, takes the bridge and its secret, and every test then sends
 * plugin calls through exec. Each test checks the encoded callback result, and the side effects
 * through the shadowed application's started activities, package manager or log.
 */
package net.dranolia.cmaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import java.util.Arrays;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a device does and calls the plugin through Cordova's bridge, as the page's cordova.exec does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowApplication app;
    private CordovaBridge bridge;
    private String secret;

    @Before
    public void start() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Lets the analytics library's verbose "FA" lines reach ShadowLog, where
        // firebaseAnalyticsLogsTheEvent looks for the logged event.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        app.grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Intent measurement = new Intent("com.google.android.gms.measurement.START")
                .setClass(RuntimeEnvironment.getApplication(), AppMeasurementService.class);
        // Binds a live AppMeasurementService for that intent, so analytics calls from the app can
        // be served inside the test process.
        app.setComponentNameAndServiceForBindService(measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class).create().get().onBind(measurement));
        // setup() runs the activity through create, start and resume, so onCreate has loaded
        // launchUrl; appView is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "appView");
        bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        // The gap_init prompt returns the secret that every later gap: prompt in exec must carry.
        secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0");
    }

    /** Returns the encoded result that the page's callback receives. */
    private String exec(String action, String... args) {
        // Wraps the arguments as [[arg, ...]] and uses "id" as the callback id; in "10 S01 id sOK"
        // the leading 10 is the length of the text after it.
        return bridge.promptOnJsPrompt("https://localhost/", new JSONArray().put(new JSONArray(Arrays.asList(args))).toString(),
                "gap:[" + secret + ",\"CordovaNativeactionPlugin\",\"" + action + "\",\"id\"]");
    }

    @Test
    public void makeDeeplinkOpensTheUrl() {
        assertEquals("10 S01 id sOK", exec("makeDeeplink", "cma://news/42", "org.example.news"));
        Intent opened = app.getNextStartedActivity();
        assertTrue(opened.filterEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("cma://news/42"))));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }

    @Test
    public void makeDeeplinkFallsBackToTheStore() {
        // With activity checking on, startActivity fails unless a registered activity resolves the
        // intent, so the deep link first fails and gets F09.
        app.checkActivities(true);
        assertTrue(exec("makeDeeplink", "cma://news/42", "org.example.news").contains(" F09 id s"));
        for (String store : new String[] {"https://play.google.com/store/apps/details?id=", "market://details?id="}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store + "org.example.news"));
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
            assertEquals("10 S01 id sOK", exec("makeDeeplink", "cma://news/42", "org.example.news"));
            assertEquals(intent.getData(), app.getNextStartedActivity().getData());
        }
        assertEquals("22 F07 id sInvalid action", exec("openSettings", "x"));
    }

    @Test
    public void firebaseAnalyticsLogsTheEvent() throws InterruptedException {
        String a = "a".repeat(100), b = "b".repeat(100), c = "c".repeat(50);
        exec("firebaseAnalytics", "cma_view", "pageName", a + b + c, "section", "news");
        String logged = null;
        // Polls up to 300 times, 100 ms apart, for about 30 seconds, idling the main looper each
        // round because the event is logged asynchronously.
        for (int i = 0; logged == null && i < 300; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                if (item.msg.startsWith("Logging event: origin=app,name=cma_view,")) logged = item.msg;
            }
        }
        // The 250-character value arrives split into 100, 100 and 50 characters under pageName,
        // pageNameTow and pageNameThree.
        for (String param : new String[] {"pageName=" + a + ",", "pageNameTow=" + b + ",", "pageNameThree=" + c + ",", "section=news"}) {
            assertTrue(logged, logged.contains(param));
        }
    }

    @Test
    public void firebaseAnalyticsRejectsIncompletePairs() {
        // An event name alone fails as an invalid action, while a key with no value fails as a
        // JSON error.
        assertEquals("22 F07 id sInvalid action", exec("firebaseAnalytics", "cma_view"));
        assertEquals("18 F08 id sJSON error", exec("firebaseAnalytics", "cma_view", "section"));
    }
}
