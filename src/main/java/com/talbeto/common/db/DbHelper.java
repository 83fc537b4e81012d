/*
 * Holds OpComplete, a typed callback with one result, used to report ad-load outcomes.
 */
package com.talbeto.common.db;

public class DbHelper {
    public interface OpComplete<T> {
        void complete(T result);
    }
}
