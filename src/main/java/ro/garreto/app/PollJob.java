/*
 * Runs a periodic background job that polls the account's server for new case events and turns
 * them into system notifications. schedule registers the job once; onStartJob runs check on a
 * worker thread, which reads the server address, session cookie and last seen event id from Prefs,
 * fetches /api/poll and /api/me through getJson, then calls createChannels and notify for each
 * unseen event. The last seen id kept in Prefs is the only state carried between runs: the first
 * run, a server reset or an open app only move it forward without alerting, so history is never
 * replayed.
 */
package ro.garreto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Verificare periodica a noutatilor + alerte native (JobScheduler). */
public class PollJob extends JobService {

    /**
     * Identifies this job in the scheduler; schedule looks for it among pending jobs to avoid
     * registering a duplicate.
     */
    static final int JOB_ID = 1001;
    /**
     * Channel ids: createChannels registers all three and notify posts to exactly one of them per
     * event.
     */
    static final String CH_NEWS = "noutati", CH_QUIET = "liniste", CH_REMIND = "termene";

    /**
     * Returns early when a job with JOB_ID is already pending, so repeated calls keep the existing
     * job instead of restarting its period; setPersisted keeps it across reboots.
     */
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return; // deja planificat
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L) // minim permis de Android: 15 min
                .setPersisted(true)
                .build();
        js.schedule(info);
    }

    /**
     * The work runs on its own thread because onStartJob is called on the main thread; returning
     * true tells the system the job is still running until jobFinished is called.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() { public void run() {
            // Any failure in check is swallowed, and jobFinished passes false so no retry is
            // requested; the next periodic run simply tries again.
            try { check(PollJob.this); } catch (Exception ignored) {}
            jobFinished(params, false);
        }}).start();
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped before jobFinished.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /** Interogheaza serverul; primul apel doar ancoreaza (nu afiseaza istoricul). */
    static void check(Context ctx) throws Exception {
        String server = Prefs.server(ctx), cookie = Prefs.cookie(ctx);
        if (server == null || cookie == null) return; // nu e logat
        long lastSeen = Prefs.lastSeen(ctx);
        // A stored -1 (never anchored) is sent as since=0.
        JSONObject r = getJson(server + "/api/poll?since=" + Math.max(0, lastSeen), cookie);
        long latest = r.optLong("lastEventId", 0);
        // Three anchoring cases: lastSeen -1 means never anchored, latest below lastSeen means the
        // server's ids went backwards, and while MainActivity.inForeground is set no alert is
        // posted; in all of them the new id is stored and nothing is shown.
        if (lastSeen < 0 || latest < lastSeen || MainActivity.inForeground) {
            Prefs.setLastSeen(ctx, latest); return;   // primul apel / reset server / app deschisa: doar ancorare
        }
        JSONObject me = null;
        // Preferences are optional: if /api/me fails, me stays null, so quiet hours are off and
        // change alerts stay enabled.
        try { me = getJson(server + "/api/me", cookie).optJSONObject("prefs"); } catch (Exception ignore) {}
        boolean quiet = inQuietHours(me);
        boolean desktopOn = me == null || me.optBoolean("desktop", true);
        createChannels(ctx);
        JSONArray events = r.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // Skips events already covered by the anchor and those the server marks as read.
            if (e.optLong("id") <= lastSeen || e.optBoolean("read")) continue;
            String kind = e.optString("kind");
            if ("change".equals(kind)) {
                // Change events use the loud channel only when the event asks for sound and quiet
                // hours are not active, otherwise the silent one; reminders always use the
                // reminder channel, even in quiet hours.
                if (desktopOn)
                    notify(ctx, e, e.optBoolean("sound") && !quiet ? CH_NEWS : CH_QUIET);
            } else if ("reminder".equals(kind)) {
                notify(ctx, e, CH_REMIND);
            }
        }
        // The anchor moves to latest even when desktop alerts are off, so suppressed events are
        // not shown on a later run.
        Prefs.setLastSeen(ctx, latest);
    }

    /** Orele de liniste din preferinta cont (HH:mm local). */
    static boolean inQuietHours(JSONObject prefs) {
        // Times compare as zero-padded HH:mm strings, which sort like clock times. When start
        // sorts before end the window lies within one day; otherwise it wraps midnight, e.g. 22:00
        // to 07:00 matches 23:30 (now >= start) and 06:00 (now < end) but not 12:00.
        if (prefs == null) return false;
        String st = prefs.optString("quietStart", ""), en = prefs.optString("quietEnd", "");
        if (st.isEmpty() || en.isEmpty()) return false;
        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        return st.compareTo(en) < 0 ? (now.compareTo(st) >= 0 && now.compareTo(en) < 0)
                                    : (now.compareTo(st) >= 0 || now.compareTo(en) < 0);
    }

    static void createChannels(Context ctx) {
        // Channels exist only from API 26; older versions get their priority and defaults in
        // notify instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel news = new NotificationChannel(CH_NEWS, "Noutăți în dosare", NotificationManager.IMPORTANCE_HIGH);
        news.setDescription("Termene, soluții, părți sau documente noi în dosarele urmărite");
        news.enableVibration(true);
        news.setLightColor(0xFF8C1C13);
        NotificationChannel quiet = new NotificationChannel(CH_QUIET, "Noutăți fără sunet", NotificationManager.IMPORTANCE_LOW);
        quiet.setDescription("Noutăți în orele de liniște sau în dosarele cu sunetul oprit");
        NotificationChannel rem = new NotificationChannel(CH_REMIND, "Mementouri termene", NotificationManager.IMPORTANCE_DEFAULT);
        rem.setDescription("Termene de judecată și termene de apel / recurs care se apropie");
        // Reminders are posted without sound on this channel.
        rem.setSound(null, null);
        nm.createNotificationChannel(news);
        nm.createNotificationChannel(quiet);
        nm.createNotificationChannel(rem);
    }

    @SuppressWarnings("deprecation")
    static void notify(Context ctx, JSONObject e, String channel) {
        // The event id, narrowed to int, is both the PendingIntent request code and the
        // notification id, so each event gets its own tap target and posting the same id again
        // replaces the earlier alert.
        long id = e.optLong("id");
        String watchId = e.optString("watchId", "");
        String title = e.optString("title", "Monitor Dosare");
        JSONArray items = e.optJSONArray("items");
        StringBuilder big = new StringBuilder();
        // The expanded text shows at most six items, one per line; the collapsed text shows only
        // the first.
        for (int i = 0; items != null && i < items.length() && i < 6; i++) {
            if (i > 0) big.append('\n');
            big.append(items.optString(i));
        }
        String first = items != null && items.length() > 0 ? items.optString(0) : "";
        // optString yields the text "null" for a JSON null, so that value and an empty one both
        // open the news list instead of a case page.
        String path = (watchId.isEmpty() || "null".equals(watchId)) ? "/noutati" : "/dosar/" + watchId;
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("path", path).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat).setColor(0xFF8C1C13)
         .setContentTitle(("reminder".equals(e.optString("kind")) ? "" : "Noutăți: ") + title)
         .setContentText(first)
         .setStyle(new Notification.BigTextStyle().bigText(big))
         .setContentIntent(pi).setAutoCancel(true).setShowWhen(true).setCategory(Notification.CATEGORY_EVENT);
        // Before API 26 the channel choice maps to priority: the news channel gets high priority
        // with default sound, vibration and light, the others low.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (CH_NEWS.equals(channel)) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            else b.setPriority(Notification.PRIORITY_LOW);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // A SecurityException from posting is ignored, so the loop in check continues with the
        // next event.
        try { nm.notify("ev", (int) id, b.build()); } catch (SecurityException ignored) {}
    }

    /**
     * Any status other than 200 becomes an IOException, which check either propagates or, for
     * /api/me, ignores; the connection is disconnected in finally whether parsing succeeds or not.
     */
    static JSONObject getJson(String url, String cookie) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "GarreToAndroid/1.1.0 (Android)");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            return new JSONObject(read(c.getInputStream()));
        } finally { c.disconnect(); }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks, closes it, then decodes all bytes as UTF-8.
     */
    static String read(InputStream is) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) o.write(buf, 0, n);
        is.close(); return o.toString("UTF-8");
    }
}
