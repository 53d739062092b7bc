package site.evlano;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import site.evlano.measurements.Measurements;

/**
 * Wraps the DB that the Client creates and measures the operations that go through it.
 */
public class DBWrapper extends DB {
  /**
   * The binding that every call is forwarded to.
   */
  private final DB db;

  public DBWrapper(DB db) {
    this.db = db;
  }

  public DB getUnderlyingDatabase() {
    return db;
  }

  @Override
  public void setProperties(Properties p) {
    // Forwarded, so the wrapped DB holds the properties and this wrapper's own field stays empty.
    db.setProperties(p);
  }

  @Override
  public Properties getProperties() {
    return db.getProperties();
  }

  @Override
  public void init() throws DBException {
    db.init();
  }

  @Override
  public void cleanup() throws DBException {
    db.cleanup();
  }

  /**
   * Runs one operation of the DB and records its latency and its status under measurementName.
   *
   * @param action          the operation
   * @param callName        the DB call it makes, such as FoundationDBClient#insert
   * @param measurementName the name it is reported under
   * @return the operation's status
   */
  public Status dbAction(Supplier<Status> action, String callName, String measurementName) {
    final Measurements measurements = Measurements.getMeasurements();
    // The intended start was set by the Client before the workload call, so it also counts any
    // earlier inserts of the same chunk.
    final long ist = measurements.getIntendedStartTimeNs();
    final long st = System.nanoTime();
    final Status status = action.get();
    measure(measurementName, status, ist, st, System.nanoTime());
    // The status is counted in the same series as the latency, so the report lists them together.
    measurements.reportStatus(measurementName, status);
    return status;
  }

  /**
   * Records the latency of an operation, from its start and from its intended start; the caller
   * reports the status.
   */
  public void measure(String op, Status result, long intendedStartNanos, long startNanos, long endNanos) {
    final Measurements measurements = Measurements.getMeasurements();
    // Nanoseconds to microseconds: 2,500,000 ns is recorded as 2500.
    measurements.measure(op, (int) ((endNanos - startNanos) / 1000));
    measurements.measureIntended(op, (int) ((endNanos - intendedStartNanos) / 1000));
  }

  @Override
  public Status read(String table, String key, Set<String> fields, Map<String, ByteIterator> result) {
    return dbAction(() -> db.read(table, key, fields, result), "read", "READ");
  }

  @Override
  public Status insert(String table, String key, Map<String, ByteIterator> values) {
    return dbAction(() -> db.insert(table, key, values), "insert", "INSERT");
  }
}
