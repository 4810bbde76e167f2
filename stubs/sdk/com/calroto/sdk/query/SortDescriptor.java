// Stands in for the chat SDK's query SortDescriptor.
package com.calroto.sdk.query;

public class SortDescriptor {
    public enum Order {
        ASCENDING, DESCENDING
    }

    private final Enum<?> mProperty;
    private final Order mOrder;

    public SortDescriptor(Enum<?> property, Order order) {
        mProperty = property;
        mOrder = order;
    }

    public Enum<?> getProperty() {
        return mProperty;
    }

    public Order getOrder() {
        return mOrder;
    }
}
