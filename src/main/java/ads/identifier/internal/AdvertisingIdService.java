/*
 * Calls the advertising-ID service offers. Each can throw RemoteException when the Binder call
 * fails.
 */
package ads.identifier.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;
    boolean isLimitAdTrackingEnabled() throws RemoteException;
    boolean setOptOut(boolean optOut) throws RemoteException;
}
