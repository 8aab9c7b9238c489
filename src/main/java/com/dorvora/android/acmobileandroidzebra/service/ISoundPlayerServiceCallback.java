package com.dorvora.android.acmobileandroidzebra.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sound player Service callback interface
 */
public interface ISoundPlayerServiceCallback extends IInterface {

    void onCompleted() throws RemoteException;

    abstract class SoundPlayerServiceCallbackStub extends Binder implements ISoundPlayerServiceCallback {
        private static final String DESCRIPTOR = "com.dorvora.android.acmobileandroidzebra.service.ISoundPlayerServiceCallback";

        /**
         * Registers this object under DESCRIPTOR, so that asInterface in the same process returns
         * it and no proxy is made.
         */
        public SoundPlayerServiceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Runs onCompleted for the call the proxy sends from another process. Other codes, such
         * as the descriptor query, go to Binder.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            if (code == IBinder.FIRST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
                this.onCompleted();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Cast an IBinder object into an ISoundPlayerServiceCallback interface,
         * generating a proxy if needed.
         */
        static public ISoundPlayerServiceCallback asInterface(IBinder binder) {
            // A null binder gives null, not a proxy.
            if(binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if(iin != null && iin instanceof ISoundPlayerServiceCallback) {
                return (ISoundPlayerServiceCallback) iin;
            }
            return new SoundPlayerServiceCallbackProxy(binder);
        }

        /**
         * Proxy implementation of ISoundPlayerServiceCallback IPC interface.
         */
        private static class SoundPlayerServiceCallbackProxy implements ISoundPlayerServiceCallback {

            private IBinder remote;

            SoundPlayerServiceCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the first call code with FLAG_ONEWAY and no reply Parcel. The call
                    // returns without waiting, and no remote exception comes back to the caller.
                    remote.transact(
                        IBinder.FIRST_CALL_TRANSACTION,
                        _data,
                        null,
                        IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
