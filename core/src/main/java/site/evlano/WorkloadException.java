package site.evlano;

/**
 * A workload that cannot start or go on.
 */
public class WorkloadException extends Exception {
  public WorkloadException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure, such as an IOException, as the cause.
   */
  public WorkloadException(Throwable cause) {
    super(cause);
  }
}
