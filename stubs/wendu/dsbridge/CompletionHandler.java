// Stand-in for DSBridge's CompletionHandler (the JS bridge library is not on Maven).
package wendu.dsbridge;

/**
 * Given to an async bridge method; sends its result back to the page's callback.
 */
public interface CompletionHandler<T> {
    /** Sends retValue to the page and ends the call. */
    void complete(T retValue);

    /** Ends the call with no value (same as complete(null)). */
    void complete();

    /** Sends an intermediate value to the page; the call stays open. */
    void setProgressData(T value);
}
