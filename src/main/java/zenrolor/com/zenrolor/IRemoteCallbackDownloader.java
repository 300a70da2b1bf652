/*
 * Binder callback through which download progress (a DownInfo) and errors (an int code plus a
 * message) are delivered across processes. Stub is the receiving side: it registers itself under
 * DESCRIPTOR, and onTransact reads arguments in the order Proxy wrote them, then dispatches to the
 * abstract methods. asInterface returns the local object when the binder lives in the same
 * process, and otherwise wraps it in Proxy, whose calls are one-way. The transaction codes and the
 * write order in Proxy must stay identical to the reads in onTransact.
 */
package zenrolor.com.zenrolor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteCallbackDownloader extends IInterface {

    void updateDownInfo(DownInfo info)  throws RemoteException;
    void updateError(int error, String msg)  throws RemoteException;

    abstract class Stub extends Binder implements IRemoteCallbackDownloader {
        /**
         * Both sides must use the same descriptor: Proxy writes it as the interface token, and
         * enforceInterface in onTransact checks it.
         */
        private static final String DESCRIPTOR = "zenrolor.com.zenrolor.IRemoteCallbackDownloader";

        /**
         * These codes are the only link between a Proxy call and its onTransact case, so they must
         * match on both ends.
         */
        static final int TRANSACTION_updateDownInfo = 1;
        static final int TRANSACTION_updateError = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a local IRemoteCallbackDownloader is returned directly,
         * skipping parceling.
         */
        public static IRemoteCallbackDownloader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteCallbackDownloader))) {
                return ((IRemoteCallbackDownloader) iin);
            }
            return new IRemoteCallbackDownloader.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateDownInfo: {

                    data.enforceInterface(DESCRIPTOR);
                    DownInfo _arg0;

                    // A leading int of 1 means a parceled DownInfo follows and 0 means null,
                    // mirroring Proxy.updateDownInfo.
                    if (0 != data.readInt()) {
                        _arg0 = DownInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    // No reply is written, because Proxy sends these calls one-way with a null
                    // reply parcel.
                    this.updateDownInfo(_arg0);
                    return true;
                }
                case TRANSACTION_updateError: {

                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The error code is read before the message, the same order in which
                    // Proxy.updateError writes them.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();

                    this.updateError(_arg0, _arg1);
                    return true;

                }
                default: {
                    // Unknown codes are passed to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteCallbackDownloader {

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

            @Override
            public void updateDownInfo(DownInfo info) throws RemoteException {

                // The parcel comes from the pool and is recycled in finally, even if transact
                // throws.
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    if (info != null) {
                        _data.writeInt(1);

                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // result or remote exception comes back.
                    this.mRemote.transact(IRemoteCallbackDownloader.Stub.TRANSACTION_updateDownInfo, _data,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateError(int error, String result) throws RemoteException {

                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(error);
                    _data.writeString(result);

                    this.mRemote.transact(IRemoteCallbackDownloader.Stub.TRANSACTION_updateError, _data,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
