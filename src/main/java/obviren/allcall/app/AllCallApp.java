/*
 * Application subclass that stores itself in a static field during onCreate, so code without a
 * Context can reach the application context.
 */
package obviren.allcall.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class AllCallApp extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return AllCallApp.appContext;
    }

    public AllCallApp() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AllCallApp.appContext = this;
    }
}
