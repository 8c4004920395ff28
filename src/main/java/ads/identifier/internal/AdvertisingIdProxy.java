/*
 * Client proxy for the advertising-ID service. Each method stamps a request with the interface
 * token, sends one synchronous transaction, reads a single result and recycles the reply.
 */
package ads.identifier.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder binder) {
		super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	}

    @Override
	public final String getId() throws RemoteException {
		String aaid;

		Parcel args = obtainParcel();
		// Transaction code 1. The reply holds one string, and readString can return null.
		Parcel reply = transactAndRead(1, args);
		aaid = reply.readString();
		reply.recycle();

		return aaid;
	}

	@Override
	public final boolean isLimitAdTrackingEnabled() throws RemoteException {
		boolean result;

		Parcel args = obtainParcel();
		Parcel reply = transactAndRead(6, args);

		result = ParcelHelper.readBoolean(reply);
		reply.recycle();
        return result;
	}

	@Override
	public final boolean setOptOut(boolean optOut) throws RemoteException {
		boolean result;

		Parcel args = obtainParcel();
		// The flag has to follow the interface token, so it is written after obtainParcel and
		// before the transaction.
		ParcelHelper.writeBoolean(args, optOut);

		Parcel reply = transactAndRead(2, args);
		result = ParcelHelper.readBoolean(reply);
		reply.recycle();
        return result;
    }




}
