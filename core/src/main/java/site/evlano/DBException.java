package site.evlano;

/**
 * A DB that cannot start or stop.
 */
public class DBException extends Exception {
  public DBException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public DBException(Throwable cause) {
    super(cause);
  }
}
