/*
 * Starts the app under Robolectric against the stand-in account server (stubs/AccountServer.java on
 * port 8089), doing only the host's part: the launcher's start, the server dialog, the site's login
 * cookie, the move to the background, JobScheduler's runs of PollJob, and the tap on the last alert.
 * Run by name (see README); it is not part of the test run.
 */
package ro.garreto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = app.get();
        WebView web = MainActivityTest.web(a);
        MainActivityTest.chooseServer(a, "http://127.0.0.1:8089");
        String page = shadowOf(web).getLastLoadedUrl();
        CookieManager.getInstance().setCookie(page, "sid=incercare");
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        System.out.println("Pagina: " + page + ", cookie: " + Prefs.cookie(a));
        app.pause().stop();

        JobInfo job = ((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        for (int run = 1; run <= 3; run++) {
            if (run > 1) Thread.sleep(5000);
            JobService s = Robolectric.setupService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
            s.onStartJob(null);
            while (!shadowOf(s).getIsJobFinished()) Thread.sleep(100);
            System.out.println("Verificarea " + run + ": ancora " + Prefs.lastSeen(a));
        }
        List<Notification> posted = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted)
            System.out.println("Alerta [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (posted.isEmpty()) return;
        app.restart().newIntent(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent()).resume();
        System.out.println("Dupa atingerea ultimei alerte: " + shadowOf(web).getLastLoadedUrl());
    }
}
