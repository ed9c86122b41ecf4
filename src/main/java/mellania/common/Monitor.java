package mellania.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A repeating refresher driven by an inexact alarm broadcasting the configured action.
 * The interval (in milliseconds) is kept in the "INTERVAL" preference; 0 or less disables it.
 */
public class Monitor extends BroadcastReceiver {

    static final String TAG = "mellania.Monitor";
    /**
     * Static, so the callback and action last only as long as the process; after the process
     * restarts, onReceive finds _action null until schedule is called again.
     */
    private static Callback _callback = null;
    private static String _action;

    public interface Callback {
        void run();
    }

    /**
     * @param callback Pass a valid callback to override the current one, null otherwise.
     * @param action Pass a valid action to override the current one, null otherwise.
     */
    public static void schedule(Context con, Callback callback, String action) {

        if (callback != null)
            _callback = callback;

        if (action != null)
            _action = action;

        // Same action and request code 0, so FLAG_UPDATE_CURRENT matches the existing intent, and
        // cancel removes any earlier alarm before it is set again.
        PendingIntent pi = PendingIntent.getBroadcast(con, 0, new Intent(_action), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        long interval = Util.instance().getPref(Util.PREF_INTERVAL, Util.MILLISECONDS_PER_HOUR);

        if (interval > 0){
            LogDog.i(_action, "scheduled monitor to inexact "+interval);
            // The first run is due immediately; an RTC alarm does not wake the device, so it is
            // delivered when the device next wakes.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pi);
        }
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        if (_action.equals(intent.getAction())) {
            LogDog.i(TAG, "onReceive called, starting Refresher");

            // run in UI thread
            if (_callback != null)
                _callback.run();
            else
                LogDog.e(TAG, "Callback not defined");
        }
    }

    /**
     * Saves the new interval and schedules again with the stored callback and action; 0 or less
     * only cancels the alarm.
     */
    public static void setInterval(Context con, long millis){

        Util.instance().setPref(Util.PREF_INTERVAL , millis);
        schedule(con, null, null);
    }

}
