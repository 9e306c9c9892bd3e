/*
 * Binder interface through which other processes get the media server's download manager and its
 * HTTP port. Stub is the service-side base: onTransact checks the interface token, calls the
 * abstract method and writes the result. Proxy is the client side, packing each call into a Parcel
 * and sending it through the remote binder. asInterface chooses between them, returning the local
 * object when the binder lives in the same process.
 */
package com.alnolia.mediaserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alnolia.mediaserver.download.DownloadManager2;

public interface IMediaServer extends IInterface {
	public abstract static class Stub extends Binder implements IMediaServer {
		private static class Proxy implements IMediaServer {
			/**
			 * Every proxied call is sent through this binder.
			 */
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public DownloadManager2 getTaskManager() throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, so they go back
				// even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(Stub.TRANSACTION_getTaskManager, data,
							reply, 0);
					// Rethrows an exception written by the service side before the result is read;
					// the reading order must match what onTransact writes: no-exception marker,
					// then the binder.
					reply.readException();
					// The returned binder is wrapped again, so calls on the download manager also
					// cross the process boundary.
					return DownloadManager2.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getHttpPort() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(Stub.TRANSACTION_getHttpPort, data,
							reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		private static final String DESCRIPTOR = "com.alnolia.mediaserver.IMediaServer";

		/**
		 * Proxy and Stub must agree on these codes; a new method needs the next free offset from
		 * FIRST_CALL_TRANSACTION.
		 */
		private static final int TRANSACTION_getTaskManager = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static final int TRANSACTION_getHttpPort = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public static IMediaServer asInterface(IBinder binder) {
			if (binder == null)
				return null;

			IInterface iin = binder
					.queryLocalInterface(DESCRIPTOR);
			// A binder from the same process yields the Stub itself, so calls skip parcelling; any
			// other binder gets a Proxy.
			return (iin != null && (iin instanceof IMediaServer)) ? (IMediaServer) iin
					: new Proxy(binder);
		}

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface finds it for
			// same-process callers.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case TRANSACTION_getTaskManager: {
				data.enforceInterface(DESCRIPTOR); // 检查是不是本接口的数据
				DownloadManager2 result = this.getTaskManager();
				reply.writeNoException();
				// A null manager is sent as a null binder, which the client's asInterface turns
				// back into null.
				reply.writeStrongBinder(result != null ? result.asBinder()
						: null);
				return true;
			}
			case TRANSACTION_getHttpPort: {
				data.enforceInterface(DESCRIPTOR);
				int result = this.getHttpPort();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			// Answers the framework's descriptor query with this interface's name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			// Codes this interface does not know are left to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	DownloadManager2 getTaskManager() throws RemoteException;

	int getHttpPort() throws RemoteException;
}
