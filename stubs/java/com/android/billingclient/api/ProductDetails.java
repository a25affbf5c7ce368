// Stand-in for Play Billing (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
