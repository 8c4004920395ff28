/*
 * Base class for client-side Binder proxies. Subclasses build a request with obtainParcel and pass
 * it to transactAndRead, then read from and recycle the reply that comes back.
 */
package ads.identifier.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// A Binder IPC proxy that writes the interface descriptor into every request Parcel.

public class LegacyProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected LegacyProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

	/**
	 * Makes a synchronous call with flags 0. readException throws any exception the remote side
	 * wrote into the reply, before the caller reads a result.
	 */
	protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
            binder.transact(code, data, reply, 0);
            reply.readException();
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			// Runs on every path, so callers must not touch data after this call.
			data.recycle();
		}
		return reply;
	}

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }
}
