/*
 * Stand-in for the Amazon Appstore SDK's product type (com.amazon.device.iap.model.ProductType).
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION,
}
