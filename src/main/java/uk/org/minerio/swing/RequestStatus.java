package uk.org.minerio.swing;

/**
 * Object that represents the current status of an attempt
 * to obtain a value. There are three different primary states as follows :
 * <ul>
 *   <li>Requesting - A URL is currently being retrieved</li>
 *   <li>Value      - A valid value has been obtained from the URL</li>
 *   <li>Unavailable- An error has occured while attempting to retrieve the URL</li>
 * </ul>
 *
 * @param <T> Type of value being obtained
 */
public abstract class RequestStatus <T> {
  /**
   * The private constructor means only the three nested classes can extend this, so a Visitor
   * always covers every state.
   */
  private RequestStatus (){}

  /**
   * Calls the visitor method for this state and returns its result.
   */
  public abstract <U> U accept(Visitor<U> visitor);

  /**
   * Visitor for working with the current state
   *
   * @param <U> Return type of the visitor methods.
   */
  public abstract class Visitor <U>{
    public abstract U requesting(String url, long timeOfRequestMillisUtc);
    public abstract U unavailable(String url, long timeOfRequestMillisUtc, int errorCode, String errorText);
    public abstract U value(T value);
  }

  /**
   * Represents a request that has been issued but is awaiting completion
   */
  public static final class Requesting <T> extends RequestStatus <T>{
    private final String url;
    private final long timeOfRequestMillisUtc;

    public Requesting(String url, long timeOfRequestMillisUtc) {
      this.url = url;
      this.timeOfRequestMillisUtc = timeOfRequestMillisUtc;
    }

    /**
     * A pending request has no value yet, only its URL and the time it was issued.
     */
    public <U> U accept(Visitor<U> visitor) {
      return visitor.requesting(url, timeOfRequestMillisUtc);
    }
  }

  /**
   * Represents a request that has been issued but no corresponding value was returned
   */
  public static final class Unavailable <T>  extends RequestStatus <T>{
    private final String url;
    private final long timeOfRequestMillisUtc;
    private final int errorCode;
    private final String errorText;

    public Unavailable(String url, long timeOfRequestMillisUtc, int errorCode, String errorText) {
      this.url = url;
      this.timeOfRequestMillisUtc = timeOfRequestMillisUtc;
      this.errorCode = errorCode;
      this.errorText = errorText;
    }

    public <U> U accept(Visitor<U> visitor) {
      return visitor.unavailable(url, timeOfRequestMillisUtc, errorCode, errorText);
    }
  }

  /**
   * Represents a request that has been issued and a corresponding value was
   * successfully obtained.
   */
  public static final class Value <T>  extends RequestStatus <T>{
    private final T value;

    public Value(T value) {
      this.value = value;
    }

    public <U> U accept(Visitor<U> visitor) {
      return visitor.value(value);
    }
  }
}
