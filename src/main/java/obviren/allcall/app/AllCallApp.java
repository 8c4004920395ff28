package obviren.allcall.app;

import a.l.b_2;

import android.annotation.SuppressLint;
import android.content.Context;

public class AllCallApp extends b_2 {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static Context getAppContext() {
        return AllCallApp.appContext;
    }

    public AllCallApp() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stays null until onCreate runs; earlier readers such as AdsBillingHolder get null.
        AllCallApp.appContext = this;
    }
}
