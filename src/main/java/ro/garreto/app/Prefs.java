/*
 * Keeps the chosen server, the session cookie and the last seen event id in one private
 * SharedPreferences file shared by PollJob and the app. Changing the server clears the cookie and
 * resets the anchor together, so the next poll starts fresh.
 */
package ro.garreto.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Stare persistenta a app-ului (instanta preferata + cookie de sesiune + ancora alerte). */
final class Prefs {

    private Prefs() {}

    static final String CLOUD = "https://server.example";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("monitor-dosare", Context.MODE_PRIVATE);
    }

    static String server(Context c) { return sp(c).getString("server2", CLOUD); }

    /**
     * Resetting lastSeen to -1 makes the next check anchor on the new server instead of comparing
     * against ids from the old one.
     */
    static void setServer(Context c, String url) {
        sp(c).edit().putString("server2", url).remove("cookie").putLong("lastSeen", -1).apply();
    }

    // Calea de pornire: instanta implicita porneste direct pe /app.
    static String app(String base) {
        if (CLOUD.equals(base)) return base + "/app";
        return base;
    }

    static String cookie(Context c) {
        return sp(c).getString("cookie", null);
    }

    // Pastreaza doar cookie-uri de sesiune (care contin "sid=").
    static void setCookie(Context c, String cookie) {
        // A null cookie, or one without sid=, removes the stored value, so check then treats the
        // user as logged out and returns early.
        if (cookie != null && cookie.contains("sid="))
            sp(c).edit().putString("cookie", cookie).apply();
        else sp(c).edit().remove("cookie").apply();
    }

    // Id-ul ultimului eveniment cunoscut; -1 = neancorat (primul apel doar ancoreaza).
    static long lastSeen(Context c) { return sp(c).getLong("lastSeen", -1); }

    /**
     * apply writes in the background, but the new value is visible to the next read at once.
     */
    static void setLastSeen(Context c, long id) { sp(c).edit().putLong("lastSeen", id).apply(); }
}
