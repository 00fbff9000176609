/*
 * PollJob under Robolectric, against a local HTTP server: the run through onStartJob, then the rules
 * that check rests on (anchoring, channels, desktop, quiet hours, a failing /api/me, no session).
 */
package ro.garreto.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PollJobTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final TimeZone zone = TimeZone.getDefault();
    HttpServer server;
    String poll, me = "{\"prefs\": {}}", query;
    int requests;

    @Before public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", x -> {
            requests++;
            boolean isMe = x.getRequestURI().getPath().equals("/api/me");
            if (!isMe) query = x.getRequestURI().getQuery();
            String body = isMe ? me : poll;
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        Prefs.setServer(ctx, "http://127.0.0.1:" + server.getAddress().getPort());
        Prefs.setCookie(ctx, "sid=1");
        MainActivity.inForeground = false;
    }

    @After public void stop() { server.stop(0); TimeZone.setDefault(zone); }

    static String event(long id, String kind, boolean sound, boolean read) {
        return "{\"id\": " + id + ", \"kind\": \"" + kind + "\", \"title\": \"Dosar " + id + "\", \"items\": [\"Termen nou\", \"Parte noua\"],"
                + " \"watchId\": 7, \"sound\": " + sound + ", \"read\": " + read + "}";
    }

    void serve(long latest, String... events) {
        poll = "{\"lastEventId\": " + latest + ", \"events\": [" + String.join(",", events) + "]}";
    }

    ShadowNotificationManager nm() { return shadowOf(ctx.getSystemService(NotificationManager.class)); }

    String channel(int id) {
        Notification n = nm().getNotification("ev", id);
        return n == null ? null : n.getChannelId();
    }

    @Test public void jobRunPostsAlertForNewEvent() throws Exception {
        Prefs.setLastSeen(ctx, 1);
        serve(2, event(2, "change", true, false));
        PollJob job = Robolectric.setupService(PollJob.class);
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        Notification n = nm().getNotification("ev", 2);
        assertEquals(PollJob.CH_NEWS, n.getChannelId());
        assertEquals("Noutăți: Dosar 2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Termen nou", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, Prefs.lastSeen(ctx));
    }

    @Test public void firstRunServerResetAndOpenAppOnlyAnchor() throws Exception {
        serve(5, event(5, "change", true, false));
        PollJob.check(ctx);
        assertEquals("since=0", query);
        assertEquals(5, Prefs.lastSeen(ctx));
        Prefs.setLastSeen(ctx, 9);
        PollJob.check(ctx);
        assertEquals(5, Prefs.lastSeen(ctx));
        Prefs.setLastSeen(ctx, 4);
        MainActivity.inForeground = true;
        PollJob.check(ctx);
        assertEquals(5, Prefs.lastSeen(ctx));
        assertEquals(0, nm().size());
    }

    @Test public void eventsGoToTheirChannelsAndAnchorMovesToLatest() throws Exception {
        Prefs.setLastSeen(ctx, 10);
        serve(20, event(10, "change", true, false), event(11, "change", true, false), event(12, "change", false, false),
                event(13, "change", true, true), event(14, "reminder", false, false));
        PollJob.check(ctx);
        assertNull(channel(10));
        assertEquals(PollJob.CH_NEWS, channel(11));
        assertEquals(PollJob.CH_QUIET, channel(12));
        assertNull(channel(13));
        assertEquals(PollJob.CH_REMIND, channel(14));
        assertEquals("Dosar 14", nm().getNotification("ev", 14).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(20, Prefs.lastSeen(ctx));
    }

    @Test public void failingPrefsLeaveDefaultsAndDesktopOffDropsOnlyChanges() throws Exception {
        me = null;
        Prefs.setLastSeen(ctx, 0);
        serve(1, event(1, "change", true, false));
        PollJob.check(ctx);
        assertEquals(PollJob.CH_NEWS, channel(1));
        me = "{\"prefs\": {\"desktop\": false}}";
        serve(3, event(2, "change", true, false), event(3, "reminder", false, false));
        PollJob.check(ctx);
        assertNull(channel(2));
        assertEquals(PollJob.CH_REMIND, channel(3));
        assertEquals(3, Prefs.lastSeen(ctx));
    }

    static JSONObject quiet(String start, String end) throws Exception {
        return new JSONObject().put("quietStart", start).put("quietEnd", end);
    }

    @Test public void quietHoursSilenceChangesWithinTheWindowAlsoAcrossMidnight() throws Exception {
        // The local clock is set to 12:00 by the time zone.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3_600_000L - System.currentTimeMillis() % 86_400_000L), "Amiaza"));
        me = "{\"prefs\": " + quiet("11:00", "13:00") + "}";
        Prefs.setLastSeen(ctx, 0);
        serve(2, event(1, "change", true, false), event(2, "reminder", false, false));
        PollJob.check(ctx);
        assertEquals(PollJob.CH_QUIET, channel(1));
        assertEquals(PollJob.CH_REMIND, channel(2));
        assertTrue(PollJob.inQuietHours(quiet("11:30", "11:00")));
        assertFalse(PollJob.inQuietHours(quiet("22:00", "07:00")));
        assertFalse(PollJob.inQuietHours(quiet("", "07:00")));
    }

    @Test public void withoutSessionNothingIsAskedAndServerErrorsKeepTheAnchor() throws Exception {
        Prefs.setLastSeen(ctx, 3);
        serve(5, event(5, "change", true, false));
        Prefs.setCookie(ctx, null);
        PollJob.check(ctx);
        assertEquals(0, requests);
        Prefs.setCookie(ctx, "sid=1");
        poll = null;
        assertThrows(IOException.class, () -> PollJob.check(ctx));
        assertEquals(3, Prefs.lastSeen(ctx));
    }
}
