/*
 * The download service's binder interface, laid out the way aidl output is. asInterface returns
 * only the local object that queryLocalInterface finds, and null otherwise. A client therefore
 * gets a usable interface only from a binder in its own process.
 */
package io.dcloud.streamdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's interface, in the form aidl gives it: Stub.asInterface hands back the
 * service's own object for a binder of this process.
 */
public interface IDownloadService extends IInterface {

    void addWgtFileTask(String appid, String url, int priority, String flag) throws RemoteException;

    void scheduleAppTask(String appid, String launchType, String from) throws RemoteException;

    void downloadPages(String appid) throws RemoteException;

    void removeAppTask(String appid) throws RemoteException;

    void commitPointData0(String appid, int type, int status, String extra) throws RemoteException;

    void commitPointData(String appid, String url, String page, int type, String extra, String extra2) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "io.dcloud.streamdownload.IDownloadService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Anything else, such as a proxy binder from another process, yields null.
            return iin instanceof IDownloadService ? (IDownloadService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
