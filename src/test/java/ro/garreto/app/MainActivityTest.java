/*
 * MainActivity under Robolectric: the start page, the session cookie, the scheduled job and the
 * foreground flag; an alert's tap target; the server dialog.
 */
package ro.garreto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    static String page(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    @Test public void opensStartPageSchedulesOnceAndKeepsSessionCookie() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("Monitor Dosare", a.getTitle().toString());
        assertEquals("https://server.example/app", page(a));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.inForeground);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());

        CookieManager.getInstance().setCookie(Prefs.CLOUD, "sid=abc");
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), page(a));
        assertEquals("sid=abc", Prefs.cookie(a));
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(Prefs.CLOUD, "lang=ro");
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), page(a));
        assertNull(Prefs.cookie(a));

        c.pause();
        assertFalse(MainActivity.inForeground);
    }

    static Intent tapTarget(int id, String watchId) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PollJob.notify(ctx, new JSONObject("{\"id\": " + id + ", \"kind\": \"change\", \"title\": \"D\", \"watchId\": " + watchId + "}"), PollJob.CH_NEWS);
        return shadowOf(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification("ev", id).contentIntent).getSavedIntent();
    }

    @Test public void alertTapOpensCaseFreshOrAlreadyOpenAndNewsWithoutWatch() throws Exception {
        Intent tap = tapTarget(5, "7");
        assertEquals("https://server.example/app/dosar/7", page(Robolectric.buildActivity(MainActivity.class, tap).setup().get()));

        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        open.newIntent(new Intent());
        assertEquals("https://server.example/app", page(open.get()));
        open.newIntent(tap);
        assertEquals("https://server.example/app/dosar/7", page(open.get()));

        assertEquals("https://server.example/app/noutati",
                page(Robolectric.buildActivity(MainActivity.class, tapTarget(6, "null")).setup().get()));
    }

    static void chooseServer(MainActivity a, String text) {
        shadowOf(a).clickMenuItem(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Prefs.server(a), ((EditText) shadowOf(d).getView()).getText().toString());
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void serverDialogSwitchesServerAndEmptyGoesBackToCloud() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Prefs.setCookie(a, "sid=abc");
        Prefs.setLastSeen(a, 42);
        chooseServer(a, " http://127.0.0.1:8080 ");
        assertEquals("http://127.0.0.1:8080", Prefs.server(a));
        assertNull(Prefs.cookie(a));
        assertEquals(-1, Prefs.lastSeen(a));
        assertEquals("http://127.0.0.1:8080", page(a));

        chooseServer(a, "");
        assertEquals(Prefs.CLOUD, Prefs.server(a));
        assertEquals("https://server.example/app", page(a));
    }
}
