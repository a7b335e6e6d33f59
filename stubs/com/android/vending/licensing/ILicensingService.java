/*
 * Stand-in for the Play licensing service (com.android.vending.licensing): a licence server that
 * always refuses. Only the members the app calls.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {
    int NOT_LICENSED = 0x1;

    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        /** Whatever binder the connection hands over, the answer is the refusing server. */
        public static ILicensingService asInterface(IBinder binder) {
            return new Stub() {
                @Override
                public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                    listener.verifyLicense(NOT_LICENSED, null, null);
                }
            };
        }
    }
}
