package queue;

/**
 * Minimal queue contract with offer, clear and isEmpty, plus a poll that may throw any Throwable.
 */
public interface Queue<T> {
  void clear();

  T poll() throws Throwable;

  boolean offer(T value);

  boolean isEmpty();
}
