/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
