// Stands in for the chat SDK's query Predicate: a property of the queried objects compared with a value.
package com.calroto.sdk.query;

public class Predicate {
    public enum Operator {
        EQUAL_TO
    }

    private final Enum<?> mProperty;
    private final Operator mOperator;
    private final Object mValue;

    public Predicate(Enum<?> property, Operator operator, Object value) {
        mProperty = property;
        mOperator = operator;
        mValue = value;
    }

    public Enum<?> getProperty() {
        return mProperty;
    }

    public Operator getOperator() {
        return mOperator;
    }

    public Object getValue() {
        return mValue;
    }
}
