/*
 * Installs a process-wide crash handler when the application starts, and keeps the application
 * context in a static field that getContext returns. On an uncaught exception the handler builds
 * an intent for DebugActivity that carries the stack trace under "error". It schedules that intent
 * through AlarmManager, then kills the process so the activity starts in a fresh one.
 */
package COM.GARDANEX.PANEL;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.idragoncheats.studiopro.adrt.ADRTLogCatReader;

import java.lang.Thread.UncaughtExceptionHandler;

public class SketchApplication extends Application 
{ 

    private UncaughtExceptionHandler uncaughtExceptionHandler;    
  
    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context mApplicationContext;    

    public static Context getContext() {
        return mApplicationContext;
    }
    
    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this,"com.idragoncheats.studiopro");
        mApplicationContext = getApplicationContext();    
        // The previous default handler is saved before it is replaced.
        uncaughtExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler();
        UncaughtExceptionHandler handler = new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Class<?> debugActivityClass = null;
                    try {
                        // Looked up by name; if the class cannot be found, a NoClassDefFoundError
                        // is thrown from inside the handler.
                        debugActivityClass = Class.forName("COM.GARDANEX.PANEL.DebugActivity");
                    }
                    catch(ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    Intent intent = new Intent(getApplicationContext(), debugActivityClass);                   
                    // NEW_TASK is needed to start an activity from a non-activity context, and
                    // CLEAR_TASK drops the crashed task's activities.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("error", Log.getStackTraceString(ex));
                    // FLAG_ONE_SHOT makes this pending intent usable only once.
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 11111, intent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The trigger is a time since boot, and 1000 ms has already passed, so the
                    // alarm is delivered as soon as it is set.
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, pIntent);
                    // Ending the process is what lets the alarm restart the app clean; the chained
                    // handler call below follows the exit.
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                    uncaughtExceptionHandler.uncaughtException(thread, ex);
                }};
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // super.onCreate runs only after the handler is installed.
            super.onCreate();  
    }
    

}
