/*
 * Carries the download service's calls across a binder by hand, in the layout AIDL generates. A
 * caller gets an IDownloader from Stub.asInterface. In another process each Proxy method packs the
 * interface token and its arguments into a Parcel, transacts with a numbered code and unpacks the
 * reply. On the service side Stub.onTransact checks the token, unpacks the same arguments, calls
 * the concrete method and writes a no-exception header followed by any result. DownInfo values
 * travel behind a 1/0 presence flag through writeDownInfo and readDownInfo on both sides.
 */
package zenrolor.com.zenrolor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface written in AIDL style for the download service. Stub is the service side and
 * Proxy the caller side.
 */
public interface IDownloader extends IInterface {

    void registerCallback(IRemoteCallbackDownloader cb) throws RemoteException;
    void unregisterCallback(IRemoteCallbackDownloader cb) throws RemoteException;
    void startDownload() throws RemoteException;
    void down(DownInfo info) throws RemoteException;
    void stop() throws RemoteException;
    void add(DownInfo info) throws RemoteException;
    void del(DownInfo info) throws RemoteException;
    void saveDownInfo() throws RemoteException;
    DownInfo getDownInfo(int position) throws RemoteException;
    int getDownInfoCount() throws RemoteException;
    boolean isDownloading() throws RemoteException;
    boolean isBroadcasting() throws RemoteException;

    /**
     * Service implementations extend this class and supply the twelve interface methods; Binder
     * delivers incoming calls to onTransact.
     */
    abstract class Stub extends Binder implements IDownloader {
        /**
         * Every Proxy call writes this as the interface token and enforceInterface checks it, so
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "zenrolor.com.zenrolor.IDownloader";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in this order, and Proxy and Stub
         * share them. onTransact's range check uses the first and the last code, so a new call
         * belongs after isBroadcasting, with that bound updated.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startDownload = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_down = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_add = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_del = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_saveDownInfo = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDownInfo = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getDownInfoCount = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isDownloading = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isBroadcasting = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            // Registers this object so that asInterface in the same process returns it directly
            // instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process, the local object is returned directly. Otherwise calls go
         * through a Proxy over the binder.
         */
        public static IDownloader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloader))) {
                return ((IDownloader) iin);
            }
            return new IDownloader.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static DownInfo readDownInfo(Parcel data) {
            // A leading int of 1 or 0 marks whether a DownInfo follows, as in writeDownInfo.
            return (0 != data.readInt()) ? DownInfo.CREATOR.createFromParcel(data) : null;
        }

        /**
         * Mirror of readDownInfo: a 1 followed by the parcelled DownInfo, or a lone 0 for null, so
         * null survives the trip.
         */
        static void writeDownInfo(Parcel dest, DownInfo info) {
            if (info != null) {
                dest.writeInt(1);
                info.writeToParcel(dest, 0);
            } else {
                dest.writeInt(0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and carries no interface token, so it
            // is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range go to Binder's default handling.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_isBroadcasting) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException if the leading token isn't DESCRIPTOR; it also moves past
            // the token so the arguments can be read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder and is wrapped so the service can call back
                    // into the caller's process.
                    this.registerCallback(IRemoteCallbackDownloader.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header goes before any result because Proxy.call reads it
                    // with readException before the result is read.
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    this.unregisterCallback(IRemoteCallbackDownloader.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_startDownload:
                    this.startDownload();
                    reply.writeNoException();
                    break;
                case TRANSACTION_down:
                    this.down(readDownInfo(data));
                    reply.writeNoException();
                    break;
                case TRANSACTION_stop:
                    this.stop();
                    reply.writeNoException();
                    break;
                case TRANSACTION_add:
                    this.add(readDownInfo(data));
                    reply.writeNoException();
                    break;
                case TRANSACTION_del:
                    this.del(readDownInfo(data));
                    reply.writeNoException();
                    break;
                case TRANSACTION_saveDownInfo:
                    this.saveDownInfo();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getDownInfo: {
                    // The position is passed through unchecked; what happens out of range is up to
                    // the implementation.
                    DownInfo _result = this.getDownInfo(data.readInt());
                    reply.writeNoException();
                    writeDownInfo(reply, _result);
                    break;
                }
                case TRANSACTION_getDownInfoCount: {
                    int _result = this.getDownInfoCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_isDownloading: {
                    boolean _result = this.isDownloading();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any
                    // non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_isBroadcasting: {
                    boolean _result = this.isBroadcasting();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
            }
            // The switch handles every code in range, so each reports success to the binder.
            return true;
        }

        /**
         * Caller-side implementation used when the service lives in another process; with flags 0
         * each method blocks in transact until the service returns.
         */
        private static class Proxy implements IDownloader {

            /**
             * The service's binder: every call goes through it, and asBinder returns it rather
             * than this object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends one call and waits for its reply; an exception of the service comes back
             * here. The reply is handed to read before it is recycled.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply header; otherwise it
                    // leaves the reply positioned at the result.
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never receives it.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is always recycled, so callers must not touch _data after
                    // passing it in.
                    _data.recycle();
                }
                // The caller owns the returned reply and must recycle it after reading any result.
                return _reply;
            }

            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                // Every request starts with this token, which onTransact's enforceInterface
                // expects first.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            private void callBinder(int code, IInterface cb) throws RemoteException {
                Parcel _data = obtain();
                // A null callback is sent as a null binder.
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(code, _data).recycle();
            }

            private void callDownInfo(int code, DownInfo info) throws RemoteException {
                Parcel _data = obtain();
                writeDownInfo(_data, info);
                call(code, _data).recycle();
            }

            private int callInt(int code) throws RemoteException {
                // Serves the calls that take no argument and return one int, including the two
                // boolean queries.
                Parcel _reply = call(code, obtain());
                int _result = _reply.readInt();
                _reply.recycle();
                return _result;
            }

            @Override
            public void registerCallback(IRemoteCallbackDownloader cb) throws RemoteException {
                callBinder(TRANSACTION_registerCallback, cb);
            }

            @Override
            public void unregisterCallback(IRemoteCallbackDownloader cb) throws RemoteException {
                callBinder(TRANSACTION_unregisterCallback, cb);
            }

            @Override
            public void startDownload() throws RemoteException {
                call(TRANSACTION_startDownload, obtain()).recycle();
            }

            @Override
            public void down(DownInfo info) throws RemoteException {
                callDownInfo(TRANSACTION_down, info);
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, obtain()).recycle();
            }

            @Override
            public void add(DownInfo info) throws RemoteException {
                callDownInfo(TRANSACTION_add, info);
            }

            @Override
            public void del(DownInfo info) throws RemoteException {
                callDownInfo(TRANSACTION_del, info);
            }

            @Override
            public void saveDownInfo() throws RemoteException {
                call(TRANSACTION_saveDownInfo, obtain()).recycle();
            }

            @Override
            public DownInfo getDownInfo(int position) throws RemoteException {
                Parcel _data = obtain();
                _data.writeInt(position);
                Parcel _reply = call(TRANSACTION_getDownInfo, _data);
                // Reads the 1/0 flag written by the Stub's writeDownInfo, so a null result comes
                // back as null.
                DownInfo _result = readDownInfo(_reply);
                _reply.recycle();
                return _result;
            }

            @Override
            public int getDownInfoCount() throws RemoteException {
                return callInt(TRANSACTION_getDownInfoCount);
            }

            @Override
            public boolean isDownloading() throws RemoteException {
                return callInt(TRANSACTION_isDownloading) != 0;
            }

            @Override
            public boolean isBroadcasting() throws RemoteException {
                return callInt(TRANSACTION_isBroadcasting) != 0;
            }
        }
    }
}
