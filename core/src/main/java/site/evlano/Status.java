/*
 * A fixed set of operation results. The constructor is private, so only these constants exist, and
 * they are compared by identity.
 */
package site.evlano;

/**
 * The result of a DB operation: a name and a description.
 */
public final class Status {
  /**
   * The name is what Measurements.reportStatus uses as the Return= key in the report.
   */
  public static final Status OK = new Status("OK", "The operation completed successfully.");
  public static final Status BATCHED_OK = new Status("BATCHED_OK", "The operation has been batched.");
  public static final Status ERROR = new Status("ERROR", "The operation failed.");
  public static final Status NOT_FOUND = new Status("NOT_FOUND", "The requested record was not found.");
  public static final Status NOT_IMPLEMENTED = new Status("NOT_IMPLEMENTED", "The operation is not implemented.");
  public static final Status UNEXPECTED_STATE = new Status("UNEXPECTED_STATE", "The operation found unexpected data.");
  public static final Status BAD_REQUEST = new Status("BAD_REQUEST", "The request was not valid.");
  public static final Status FORBIDDEN = new Status("FORBIDDEN", "The operation is forbidden.");
  public static final Status SERVICE_UNAVAILABLE = new Status("SERVICE_UNAVAILABLE", "The database is not available.");

  private final String name;
  private final String description;

  private Status(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  /** Only OK and BATCHED_OK are successes. */
  public boolean isOk() {
    // Compares references rather than names, which works because no other instances can be made.
    return this == OK || this == BATCHED_OK;
  }

  @Override
  public String toString() {
    // Puts the name first, for example "NOT_FOUND: The requested record was not found."
    return name + ": " + description;
  }
}
