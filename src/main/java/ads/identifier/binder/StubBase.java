package ads.identifier.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class StubBase extends Binder implements IInterface {

    /**
     * 16777215 is 0xFFFFFF, the top of the user transaction code range. Higher codes are system
     * transactions.
     */
    private static final int LAST_CALL_TRANSACTION = 16777215;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected StubBase(String interfaceName) {

        // Menghubungkan interface ini dengan objek Binder ini.
        attachInterface(this, interfaceName);
    }

    /**
     * Subclasses override this to decode calls. Returning false reports the code as unknown.
     */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    // Kode di atas LAST_CALL_TRANSACTION diteruskan dulu ke Binder; selain itu descriptor diperiksa.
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
