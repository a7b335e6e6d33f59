/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
    private final String receiptId;
    private final String sku;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku).put("canceled", canceled);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
