package site.evlano.db.foundationdb;

import com.apple.foundationdb.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import site.evlano.ByteIterator;
import site.evlano.DB;
import site.evlano.Status;

/**
 * Transactional operations for FoundationDB to extend.
 */
public abstract class TransactionalDB extends DB {
  /**
   * Begin a transaction.
   *
   * @deprecated Use {@link #newTransaction()}, which returns the Transaction.
   */
  @Deprecated
  public abstract void beginTransaction();

  /**
   * Begins a new transaction.
   *
   * @return Transaction
   */
  public abstract Transaction newTransaction();

  /**
   * Commit a transaction.
   *
   * Could still throw an exception if the commit fails.
   *
   * @deprecated Use {@link #commitTransaction(Transaction)}, which takes the Transaction.
   */
  @Deprecated
  public abstract void commitTransaction();

  /**
   * Commit a transaction, does not close.
   *
   * @param tx Transaction
   *
   * Could still throw an exception if the commit fails.
   */
   public abstract void commitTransaction(Transaction tx);

  /**
   * Commit then close a transaction.
   *
   * @param tx Transaction
   *
   * Could still throw an exception if the commit fails.
   */
  public abstract void commitAndCloseTransaction(Transaction tx);

  /**
   * Roll back a transaction.
   */
  public abstract void rollbackTransaction();

  /**
   * Performs a range deletion.
   *
   * @param startKey initial key of the range
   * @param keyCount the number of keys in the range, which covers [startKey, startKey + keyCount)
   * @return The result of the operation.
   */
  public abstract Status deleteRange(Transaction tx, long startKey, long keyCount);

  /**
   * Deletes a single key.
   *
   * @param record key to delete
   * @return The result of the operation.
   */
  public abstract Status deleteSingle(Transaction tx, long record);

  /**
   * Scan a single result.
   *
   * @param startkey               Initial key
   * @param resultIndex            The index of the single result.
   * @param fields                 The list of fields to read, or null for all
   * @param result                 A HashMap of field/value pairs for the result
   * @return The result of the operation.
   */
  public abstract Status scan(Transaction tx, long startkey, int resultIndex, Set<String> fields,
                              Vector<HashMap<String, ByteIterator>> result);

  /**
   * Start a scan of the first row of [startKey, startKey + keyCount) but return a future rather than
   * the results.
   */
  public abstract Object beginAsyncScan(Transaction tx, long startKey, long keyCount);

  /**
   * Completes a scan started with beginAsyncScan.
   *
   * @param future the future from beginAsyncScan
   * @return the scan results
   */
  public abstract AsyncScanResult completeAsyncScan(Object future, Set<String> fields);

  /**
   * Insert a record in the database. Any field/value pairs in the specified values HashMap will be written into the
   * record with the specified record key.
   *
   * @param recordKey     The record key of the record to insert.
   * @param values        A HashMap of field/value pairs to insert in the record
   * @return The result of the operation.
   */
  public abstract Status insert(Transaction tx, long recordKey, Map<String, ByteIterator> values);

  /**
   * Holds the outcome of one scan finished by completeAsyncScan, with the timing values it carries
   * so the caller can measure latency. Fields are set only in the constructor and there are no
   * setters, so the holder does not change after it is built.
   */
  final static class AsyncScanResult {
    private Status status;
    private long recNum;
    /**
     * Kept apart from startNanos so latency can be measured both from when the operation was meant
     * to begin and from when it actually began.
     */
    private long intendedStartTimeNanos;
    private long startNanos;
    private Map<String, ByteIterator> cells;

    /**
     * Values are stored as given; cells is kept by reference, so the caller's map is the one later
     * returned by getCells.
     */
    AsyncScanResult(Status status, long recNum, long intendedStartTimeNanos, long startNanos,
                    Map<String, ByteIterator> cells) {
      this.status = status;
      this.recNum = recNum;
      this.intendedStartTimeNanos = intendedStartTimeNanos;
      this.startNanos = startNanos;
      this.cells = cells;
    }

    /**
     * Read together with getIntendedStartTimeNanos; both are nanosecond values, so only
     * differences between them and another nanosecond reading carry meaning.
     */
    long getStartNanos() {
      return startNanos;
    }
    long getIntendedStartTimeNanos() {
      return intendedStartTimeNanos;
    }
    /**
     * Returns the stored map itself, not a copy, so changes made through it are seen by every
     * holder of this result.
     */
    Map<String, ByteIterator> getCells() {
      return cells;
    }
    Status getStatus() {
      return status;
    }
    /**
     * The record number is returned exactly as passed to the constructor.
     */
    long getRecNum() {
      return recNum;
    }
  }
}
