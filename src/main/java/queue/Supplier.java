package queue;

/**
 * Single abstract method get(), inherited from java.util.function.Supplier and redeclared here.
 */
@FunctionalInterface
public interface Supplier<T> extends java.util.function.Supplier<T> {
    @Override
    T get();
}
