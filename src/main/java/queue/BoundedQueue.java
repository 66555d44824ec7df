package queue;

/**
 * Extends Queue with indexOf, which takes an int and returns an int.
 */
public interface BoundedQueue<T> extends Queue<T> {
  int indexOf(int generateEventId2);
}
