package com.lib.base.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class OptionalValue<T> {
    private static final OptionalValue<?> EMPTY = new OptionalValue<Object>(null);

    private final T value;

    private OptionalValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        return (OptionalValue<T>) EMPTY;
    }

    public static <T> OptionalValue<T> of(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return new OptionalValue<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
