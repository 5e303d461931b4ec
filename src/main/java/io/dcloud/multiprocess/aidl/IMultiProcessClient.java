/*
 * Carries one call, onServerSendData2Client, across processes. The receiving side extends Stub,
 * whose onTransact unpacks the Parcel. The calling side gets a Proxy from asInterface, which packs
 * the Bundle and waits for the int reply. Both sides write and read in the same order under the
 * same descriptor.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** What MultiProcessService pushes to a pool activity (AIDL-style binder interface). */
public interface IMultiProcessClient extends IInterface {

	int onServerSendData2Client(Bundle data) throws RemoteException;

	abstract class Stub extends Binder implements IMultiProcessClient {
		private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessClient";
		static final int TRANSACTION_onServerSendData2Client = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMultiProcessClient asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process queryLocalInterface returns the Stub itself, so calls skip
			// parceling; only a binder from another process is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMultiProcessClient) {
				return (IMultiProcessClient) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_onServerSendData2Client) {
				data.enforceInterface(DESCRIPTOR);
				// A leading int 0 stands for a null Bundle and 1 for a Bundle that follows, the
				// same marker Proxy writes.
				int result = onServerSendData2Client(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMultiProcessClient {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public int onServerSendData2Client(Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onServerSendData2Client, data, reply, 0);
					// Rethrows here any exception the remote side wrote ahead of the result, which
					// must be read before the int.
					reply.readException();
					return reply.readInt();
				} finally {
					// Parcels from obtain() go back to the pool after every call, even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
