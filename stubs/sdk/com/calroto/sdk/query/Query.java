// Stands in for the chat SDK's Query: which conversations or messages to fetch, and their order.
package com.calroto.sdk.query;

public class Query<T> {
    public enum ResultType {
        OBJECTS
    }

    private final Class<T> mQueryClass;
    private final Predicate mPredicate;
    private final SortDescriptor mSortDescriptor;

    private Query(Class<T> queryClass, Predicate predicate, SortDescriptor sortDescriptor) {
        mQueryClass = queryClass;
        mPredicate = predicate;
        mSortDescriptor = sortDescriptor;
    }

    /** Conversation.class or Message.class. */
    public static <T> Builder<T> builder(Class<T> queryClass) {
        return new Builder<T>(queryClass);
    }

    public Class<T> getQueryClass() {
        return mQueryClass;
    }

    /** Null for all. */
    public Predicate getPredicate() {
        return mPredicate;
    }

    /** Null for the server's order. */
    public SortDescriptor getSortDescriptor() {
        return mSortDescriptor;
    }

    public static class Builder<T> {
        private final Class<T> mQueryClass;
        private Predicate mPredicate;
        private SortDescriptor mSortDescriptor;

        private Builder(Class<T> queryClass) {
            mQueryClass = queryClass;
        }

        public Builder<T> predicate(Predicate predicate) {
            mPredicate = predicate;
            return this;
        }

        public Builder<T> sortDescriptor(SortDescriptor sortDescriptor) {
            mSortDescriptor = sortDescriptor;
            return this;
        }

        public Query<T> build() {
            return new Query<T>(mQueryClass, mPredicate, mSortDescriptor);
        }
    }
}
