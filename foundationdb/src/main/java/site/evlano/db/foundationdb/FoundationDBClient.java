/*
 * Stores each record under the packed tuple of its record number and keeps its fields as one
 * packed tuple of alternating names and bytes. Packed longs sort in numeric order, so a range read
 * from a start record yields the next existing records. Two styles of call share one Database. The
 * transactional methods take a Transaction from newTransaction(), while the String-key read and
 * insert and the deprecated begin and commit use the field current, which newTransaction() sets
 * and closing clears. When current is null, read and insert run in a transaction of their own.
 * init must succeed before any other call, and cleanup closes the database.
 */
package site.evlano.db.foundationdb;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.FDB;
import com.apple.foundationdb.KeyValue;
import com.apple.foundationdb.Range;
import com.apple.foundationdb.Transaction;
import com.apple.foundationdb.tuple.Tuple;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import site.evlano.ByteIterator;
import site.evlano.DBException;
import site.evlano.Status;
import site.evlano.StringByteIterator;
import site.evlano.measurements.Measurements;

/**
 * The FoundationDB binding. Each record is one key, its record number as a tuple, so the rows are
 * ordered as numbers; the value is a tuple of the record's field names and values. The String keys
 * of {@link site.evlano.workloads.CoreWorkload} end with the record number and reach the same rows.
 *
 * <p>Properties: foundationdb.apiversion (default 630), foundationdb.clusterfile (default: the
 * client's default) and foundationdb.settransactiontrace (traces every transaction it opens).
 */
public class FoundationDBClient extends TransactionalDB {
  /**
   * The end of the range under the largest record number's key, used as the upper bound when
   * startKey + count overflows.
   */
  private static final byte[] ROWS_END = Tuple.from(Long.MAX_VALUE).range().end;

  private Database db;
  private boolean traceTransactions;
  /** The transaction that newTransaction() opened, until it is committed or rolled back here. */
  private Transaction current;

  @Override
  public void init() throws DBException {
    final Properties p = getProperties();
    traceTransactions = Boolean.parseBoolean(p.getProperty("foundationdb.settransactiontrace", "false"));
    try {
      // The API version is trimmed before parsing. A NumberFormatException from it is a
      // RuntimeException, so it is wrapped in a DBException like a failure to open.
      db = FDB.selectAPIVersion(Integer.parseInt(p.getProperty("foundationdb.apiversion", "630").trim()))
          .open(p.getProperty("foundationdb.clusterfile"));
    } catch (RuntimeException e) {
      throw new DBException(e);
    }
  }

  @Override
  public void cleanup() {
    db.close();
  }

  @Override
  @Deprecated
  public void beginTransaction() {
    newTransaction();
  }

  @Override
  public Transaction newTransaction() {
    current = db.createTransaction();
    if (traceTransactions) {
      // The thread id combined with nanoTime keeps transaction identifiers apart across threads;
      // logging and server request tracing are then switched on for the same transaction.
      current.options().setDebugTransactionIdentifier(
          "FoundationDBClient-" + Thread.currentThread().getId() + "-" + System.nanoTime());
      current.options().setLogTransaction();
      current.options().setServerRequestTracing();
    }
    return current;
  }

  @Override
  @Deprecated
  public void commitTransaction() {
    // Needs a transaction opened by newTransaction() or beginTransaction(), since it works on
    // current.
    commitAndCloseTransaction(current);
  }

  @Override
  public void commitTransaction(Transaction tx) {
    // join blocks until the commit completes and rethrows a failure as a CompletionException; the
    // transaction is left open either way.
    tx.commit().join();
  }

  @Override
  public void commitAndCloseTransaction(Transaction tx) {
    // The finally closes the transaction even when the commit throws.
    try {
      commitTransaction(tx);
    } finally {
      close(tx);
    }
  }

  @Override
  public void rollbackTransaction() {
    // Does nothing when no transaction is held in current.
    if (current != null) {
      current.cancel();
      close(current);
    }
  }

  private void close(Transaction tx) {
    tx.close();
    // Closing a transaction other than current leaves current as it is.
    if (tx == current) {
      current = null;
    }
  }

  @Override
  public Status deleteRange(Transaction tx, long startKey, long keyCount) {
    // Clears [startKey, startKey + keyCount) and reports OK whether or not any row was there;
    // deleteRange(tx, 41, 1) removes only row 41.
    tx.clear(rows(startKey, keyCount));
    return Status.OK;
  }

  @Override
  public Status deleteSingle(Transaction tx, long record) {
    tx.clear(rowKey(record));
    return Status.OK;
  }

  @Override
  public Status scan(Transaction tx, long startkey, int resultIndex, Set<String> fields,
                     Vector<HashMap<String, ByteIterator>> result) {
    // Fetches at most resultIndex + 1 rows at or after startkey and returns the last of them. With
    // rows 10, 20 and 30, scan(tx, 15, 1, …) reads 20 and 30 and returns 30. A count of
    // Long.MAX_VALUE overflows for any startkey above 0, so the range then runs to ROWS_END.
    final List<KeyValue> rows = tx.getRange(rows(startkey, Long.MAX_VALUE), resultIndex + 1).asList().join();
    if (rows.size() <= resultIndex) {
      return Status.NOT_FOUND;
    }
    result.add(cells(rows.get(resultIndex).getValue(), fields));
    return Status.OK;
  }

  @Override
  public Object beginAsyncScan(Transaction tx, long startKey, long keyCount) {
    // The range read is limited to one row and not joined here; it records the intended start time
    // from Measurements and the actual start time now.
    return new PendingScan(tx.getRange(rows(startKey, keyCount), 1).asList(),
        Measurements.getMeasurements().getIntendedStartTimeNs(), System.nanoTime());
  }

  @Override
  public AsyncScanResult completeAsyncScan(Object future, Set<String> fields) {
    final PendingScan scan = (PendingScan) future;
    final List<KeyValue> rows = scan.rows.join();
    if (rows.isEmpty()) {
      // When no row is found, the record number is -1 and the cells are null.
      return new AsyncScanResult(Status.NOT_FOUND, -1, scan.intendedStartNanos, scan.startNanos, null);
    }
    // The record number is decoded from the found key, so it can differ from startKey.
    return new AsyncScanResult(Status.OK, Tuple.fromBytes(rows.get(0).getKey()).getLong(0),
        scan.intendedStartNanos, scan.startNanos, cells(rows.get(0).getValue(), fields));
  }

  @Override
  public Status insert(Transaction tx, long recordKey, Map<String, ByteIterator> values) {
    // set replaces any row already stored under this record number.
    tx.set(rowKey(recordKey), pack(values));
    return Status.OK;
  }

  @Override
  public Status read(String table, String key, Set<String> fields, Map<String, ByteIterator> result) {
    final byte[] rowKey = rowKey(recordNumber(key));
    // Inside current, the read sees that transaction's uncommitted writes; without it, the read
    // runs in a read-only transaction of its own.
    final byte[] value = current != null ? current.get(rowKey).join() : db.read(tr -> tr.get(rowKey).join());
    if (value == null) {
      return Status.NOT_FOUND;
    }
    result.putAll(cells(value, fields));
    return Status.OK;
  }

  @Override
  public Status insert(String table, String key, Map<String, ByteIterator> values) {
    final long recNum = recordNumber(key);
    if (current != null) {
      return insert(current, recNum, values);
    }
    // db.run commits this one-insert transaction, retrying it on errors the library treats as
    // retryable.
    return db.run(tr -> insert(tr, recNum, values));
  }

  /** The record number that ends a key such as "user123". */
  private static long recordNumber(String key) {
    // Strips the leading non-digits, so "user123" gives 123; a key with no digits, or with a
    // non-digit after the first digit, throws NumberFormatException.
    return Long.parseLong(key.replaceFirst("^\\D+", ""));
  }

  private static byte[] rowKey(long recNum) {
    return Tuple.from(recNum).pack();
  }

  /** The rows [startKey, startKey + count), up to the last record number. */
  private static Range rows(long startKey, long count) {
    // With startKey = Long.MAX_VALUE - 1 and count = 2, end wraps to a negative value, which is
    // below startKey, so the range ends at ROWS_END.
    final long end = startKey + count;
    return new Range(rowKey(startKey), end < startKey ? ROWS_END : rowKey(end));
  }

  /**
   * Field order follows the map's iteration order, and cells() reads the pairs back in the same
   * order.
   */
  private static byte[] pack(Map<String, ByteIterator> values) {
    final List<Object> items = new ArrayList<>();
    values.forEach((field, value) -> {
      items.add(field);
      items.add(value.toArray());
    });
    return Tuple.fromList(items).pack();
  }

  /** The cells of a row, all of them or only those named in fields. */
  private static HashMap<String, ByteIterator> cells(byte[] row, Set<String> fields) {
    final Tuple items = Tuple.fromBytes(row);
    final HashMap<String, ByteIterator> cells = new HashMap<>();
    for (int i = 0; i < items.size(); i += 2) {
      final String field = items.getString(i);
      if (fields == null || fields.contains(field)) {
        // ISO-8859-1 maps each byte to one char, so a cell's string length equals the number of
        // stored bytes.
        cells.put(field, new StringByteIterator(new String(items.getBytes(i + 1), StandardCharsets.ISO_8859_1)));
      }
    }
    return cells;
  }

  /** A scan begun by beginAsyncScan, with its intended and actual start. */
  private static final class PendingScan {
    private final CompletableFuture<List<KeyValue>> rows;
    private final long intendedStartNanos;
    private final long startNanos;

    PendingScan(CompletableFuture<List<KeyValue>> rows, long intendedStartNanos, long startNanos) {
      this.rows = rows;
      this.intendedStartNanos = intendedStartNanos;
      this.startNanos = startNanos;
    }
  }
}
