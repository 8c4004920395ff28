package ads.identifier.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends AdvertisingIdStubBase implements AdvertisingIdService {

    // Mengembalikan interface lokal bila tersedia, selain itu membuat AdvertisingIdProxy.
    public static AdvertisingIdService asInterface(IBinder paramIBinder) {
        // A null binder yields null, not a proxy.
        if (paramIBinder == null) {
            return null;
        }

        // A binder in the same process returns its local implementation, which avoids parceling. A
        // remote binder gets a proxy instead.
        IInterface localIInterface = paramIBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

        // Mengecek apakah interface lokal merupakan AdvertisingIdService.
        if (localIInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) localIInterface;
        }

        return new AdvertisingIdProxy(paramIBinder);
    }
}
