/*
 * Stand-in for the Play licensing service (com.android.vending.licensing): a licence server that
 * always refuses. Only the members the app calls.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.RemoteException;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {
    }
}
