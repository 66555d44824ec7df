package queue;

import function.Getter;

/**
 * Single abstract method get(), inherited from Getter and redeclared here.
 */
@FunctionalInterface
public interface Supplier<T> extends Getter<T> {
    @Override
    T get();
}
