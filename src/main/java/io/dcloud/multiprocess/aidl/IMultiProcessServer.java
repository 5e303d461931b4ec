/*
 * Carries one call, onClientSendData2Server, from a pool activity to the service and brings back a
 * Bundle answer. The Proxy writes the interface token, a null-marked Bundle and the caller's
 * IMultiProcessClient binder. Stub.onTransact reads them in that order and turns the binder back
 * into a client the server can call later. It then writes the marked result.
 */
package io.dcloud.multiprocess.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** What a pool activity sends to MultiProcessService (AIDL-style binder interface). */
public interface IMultiProcessServer extends IInterface {

	Bundle onClientSendData2Server(Bundle data, IMultiProcessClient client) throws RemoteException;

	abstract class Stub extends Binder implements IMultiProcessServer {
		private static final String DESCRIPTOR = "io.dcloud.multiprocess.aidl.IMultiProcessServer";
		/**
		 * The only call of this interface, so it takes the first user transaction code; onTransact
		 * hands any other code to Binder.
		 */
		static final int TRANSACTION_onClientSendData2Server = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMultiProcessServer asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMultiProcessServer) {
				return (IMultiProcessServer) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_onClientSendData2Server) {
				data.enforceInterface(DESCRIPTOR);
				Bundle arg = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				// The client binder is read after the Bundle, as Proxy writes it; a null binder
				// gives a null client, since asInterface returns null for it.
				Bundle result = onClientSendData2Server(arg, IMultiProcessClient.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				// A null result goes back as marker 0 alone, so the Proxy's caller gets null.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMultiProcessServer {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle onClientSendData2Server(Bundle bundle, IMultiProcessClient client) throws RemoteException {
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
					// Sending the client's binder lets the service process get a Proxy to push
					// data back to this activity later.
					data.writeStrongBinder(client != null ? client.asBinder() : null);
					mRemote.transact(TRANSACTION_onClientSendData2Server, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
