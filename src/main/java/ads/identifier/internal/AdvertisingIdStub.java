package ads.identifier.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends AdvertisingIdStubBase implements AdvertisingIdService {

    // Returns the local interface where there is one, else makes an AdvertisingIdProxy.
    public static AdvertisingIdService asInterface(IBinder binder) {
        // A null binder yields null, not a proxy.
        if (binder == null) {
            return null;
        }

        // A binder in the same process returns its local implementation, which avoids parceling. A
        // remote binder gets a proxy instead.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

        // Checks whether the local interface is an AdvertisingIdService.
        if (localInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) localInterface;
        }

        return new AdvertisingIdProxy(binder);
    }
}
