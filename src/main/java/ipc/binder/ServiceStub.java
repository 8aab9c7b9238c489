/*
 * Server-side base for Binder calls: the constructor registers this object under a descriptor, and
 * onTransact lets Binder handle system codes while checking the descriptor on application codes
 * before handing them to dispatchTransaction.
 */
package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {

    protected ServiceStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        if (code > LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws SecurityException when the caller's interface token does not
            // match this descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
            handled = false;
        }

        return handled ? true : dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Throws NullPointerException unless a subclass overrides it.
        throw null;
    }
}
