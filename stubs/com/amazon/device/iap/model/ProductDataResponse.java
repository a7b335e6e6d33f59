/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
    private final Map<String, Product> productData;

    public ProductDataResponse(Map<String, Product> productData) {
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
