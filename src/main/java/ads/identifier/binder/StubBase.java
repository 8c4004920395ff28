package ads.identifier.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class StubBase extends Binder implements IInterface {

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected StubBase(String interfaceName) {

        // Ties this interface to this Binder object.
        attachInterface(this, interfaceName);
    }

    /**
     * Subclasses override this to decode calls. Returning false reports the code as unknown.
     */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    // LAST_CALL_TRANSACTION is the top of the user transaction code range. Higher codes are system
    // transactions and go to Binder first; any other code has its descriptor checked.
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            // When Binder does not handle a system code, it still reaches handleTransaction
            // without a descriptor check.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }

        } else {
            // This throws SecurityException when the token differs from this stub's descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return handleTransaction(code, data, reply, flags);
    }
}
