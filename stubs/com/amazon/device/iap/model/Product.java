/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): a sandbox store where
 * nothing is bought. Only the members the app calls.
 */
package com.amazon.device.iap.model;

public class Product {
    private final String price;

    public Product(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
