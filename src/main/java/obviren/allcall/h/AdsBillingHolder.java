/*
 * Holds one process-wide PurchaseRepository that is built on the application context.
 */
package obviren.allcall.h;

import android.annotation.SuppressLint;
import android.content.Context;

import obviren.allcall.app.AllCallApp;

import app.billing.PurchaseRepository;

public final class AdsBillingHolder extends PurchaseRepository {
    @SuppressLint("StaticFieldLeak")
    public static final AdsBillingHolder INSTANCE;

    static {
        // Runs on first class initialization, which must come after AllCallApp.onCreate, or the
        // repository gets a null context.
        INSTANCE = new AdsBillingHolder();
    }

    private AdsBillingHolder() {
        super(requireAppContext());
    }

    private static Context requireAppContext() {
        return AllCallApp.getAppContext();
    }
}
