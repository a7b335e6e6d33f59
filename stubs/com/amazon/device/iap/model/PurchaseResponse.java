/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
