/*
 * Defines a Binder IPC contract for controlling a sound player: play, seek, stop, pause, position
 * and playing queries, callback registration and release. SoundPlayerServiceStub is subclassed by
 * the object that does the work. Its onTransact reads each incoming parcel, checks the interface
 * token, and calls the matching abstract method. asInterface gives a caller either that same
 * object, when it lives in the caller's process, or a SoundPlayerServiceProxy that parcels calls
 * to the remote binder. The numeric transaction codes and DESCRIPTOR must be identical on the
 * sending and receiving sides, because they are the only link between a proxy call and the stub's
 * dispatch.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISoundPlayerService extends IInterface {

    /**
     * On the stub side the callback arrives as a strong binder and is wrapped by the callback
     * stub's asInterface, so it is null when a null binder was written.
     */
    void registerCallback(ISoundPlayerServiceCallback callback) throws RemoteException;

    void release() throws RemoteException;

    void unregisterCallback(ISoundPlayerServiceCallback callback);

    int getCurrentPosition();

    boolean isPlaying();

    void pause();

    void seekTo(int position);

    void stop();

    /**
     * The position argument is the single int read from the parcel for TRANSACTION_play.
     */
    void play(int position);

    /* Local-side IPC implementation stub class. */
    abstract class SoundPlayerServiceStub extends Binder implements com.dorvora.android.acmobileandroidzebra.service.ISoundPlayerService {

        /**
         * Token written first by the proxy with writeInterfaceToken and checked by
         * enforceInterface on every call; attachInterface also uses it as the lookup key for
         * queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.dorvora.android.acmobileandroidzebra.service.ISoundPlayerService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so release is 1 + 8 = 9;
         * renumbering any of them makes callers in other processes that were built with the old
         * numbers invoke the wrong method.
         */
        static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_seekTo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCurrentPosition = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * Construct the stub at attach it to the interface.
         */
        public SoundPlayerServiceStub() {
            // Registering this object under DESCRIPTOR is what lets asInterface in the same
            // process return it directly instead of building a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISoundPlayerService interface, generating a
         * proxy if needed.
         */
        static public ISoundPlayerService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }
            // A non-null result means the binder is a local stub, so calls become plain Java calls
            // on the caller's thread with no parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if(iin != null && iin instanceof ISoundPlayerService) {
                return (ISoundPlayerService) iin;
            }
            return new SoundPlayerServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch(code) {
                // The descriptor query is answered without enforceInterface, because the caller
                // sends no token for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_play: {
                    // Reads and compares the token the proxy wrote; a mismatch makes Parcel throw
                    // SecurityException before any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.play(_arg0);
                    // The no-exception header must come before any result, since the proxy's
                    // readException consumes it first and only then reads the value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.seekTo(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, so the reading side
                    // must decode the int the same way.
                    reply.writeInt((_result) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISoundPlayerServiceCallback _arg0;
                    _arg0 = ISoundPlayerServiceCallback.SoundPlayerServiceCallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ISoundPlayerServiceCallback _arg0;
                    _arg0 = ISoundPlayerServiceCallback.SoundPlayerServiceCallbackStub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown call codes in the user range are still checked against the descriptor
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Unhandled codes go to Binder's default handling, which covers system codes such as
            // dump.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy implementation of ISoundPlayerService IPC interface.
         * Only release() is forwarded through the proxy.
         */
        private static class SoundPlayerServiceProxy implements ISoundPlayerService {

            private IBinder remote;

            SoundPlayerServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this, so passing the proxy onward hands
                // over the original remote object.
                return remote;
            }

            @Override
            public void registerCallback(ISoundPlayerServiceCallback callback) {
                // Calling this or any other method except release on a proxy throws
                // UnsupportedOperationException locally, and nothing is sent to the remote side.
                throw new UnsupportedOperationException();
            }

            @Override
            public void release() throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_release, _data, _reply, 0);
                    // Rethrows on this side any exception the stub wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ISoundPlayerServiceCallback callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getCurrentPosition() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isPlaying() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void pause() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void seekTo(int position) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void stop() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void play(int position) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
