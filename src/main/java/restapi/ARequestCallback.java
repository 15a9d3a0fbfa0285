package restapi;

/**
 * A callback with one method, which receives a finished result of type T.
 */
public abstract class ARequestCallback<T> {
    public abstract void call(T data);
}
