/*
 * Request/reply helper for proxies. obtainParcel stamps the descriptor, and transactAndRead sends
 * the request synchronously and hands the reply back for the caller to read and recycle.
 */
package ads.identifier.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
	private final String descriptor;
	private final IBinder binder;

	protected RemoteProxyBase(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	protected final Parcel obtainParcel() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(this.descriptor);
        return data;
	}

	// IInterface's method
	@Override
	public IBinder asBinder() {
		return this.binder;
	}

	/**
	 * The request is recycled on every path. The reply is recycled here only when a runtime
	 * exception escapes.
	 */
	protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			this.binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}
}
