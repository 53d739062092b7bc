package site.evlano.db.foundationdb;

import com.apple.foundationdb.FDBException;
import com.apple.foundationdb.Transaction;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import site.evlano.ByteIterator;
import site.evlano.DB;
import site.evlano.DBWrapper;
import site.evlano.Status;
import site.evlano.StringByteIterator;
import site.evlano.Utils;
import site.evlano.WorkloadException;
import site.evlano.generator.CKHistogramGenerator;
import site.evlano.measurements.Measurements;
import site.evlano.workloads.CoreWorkload;

/**
 * Workload that runs transactions of reads, writes and deletes.
 * The size of data affected by the transaction is sampled from a histogram, see ck.transaction.histogram file.
 */
public class TransactionalWorkload extends CoreWorkload {

  private static final Logger LOGGER = LogManager.getLogger(TransactionalWorkload.class);

  // File storing frequency of transactions with read, write and delete counts.
  public static final String TRANSACTION_HISTOGRAM_FILE_PROPERTY = "ck.transaction.histogram";
  public static final String TRANSACTION_HISTOGRAM_FILE_PROPERTY_DEFAULT = "ck.transaction.histogram";

  // File storing frequency of data size affected by read, write and delete operations.
  public static final String VALUE_SIZE_HISTOGRAM_FILE_PROPERTY = "ck.size.histogram";
  public static final String VALUE_SIZE_HISTOGRAM_FILE_PROPERTY_DEFAULT = "ck.size.histogram";

  public static final String TRANSACTION_HISTOGRAM_MIN_FREQUENCY_PROPERTY = "ck.histogram_min_frequency";
  public static final String TRANSACTION_HISTOGRAM_MIN_FREQUENCY_DEFAULT = "1";

  // true if we are benchmarking the delete operation
  public static final String TRANSACTION_USE_DELETE_PROPERTY = "ck.use_delete";
  public static final String TRANSACTION_USE_DELETE_DEFAULT = "false";
  // delete zone per operation freq
  public static final String TRANSACTION_USE_DELETE_ZONES_PROPERTY = "ck.delete_zones_freq";
  public static final String TRANSACTION_USE_DELETE_ZONES_DEFAULT = "0";

  // use delete single
  public static final String TRANSACTION_USE_DELETE_SINGLE_PROPERTY = "ck.use_delete_single";
  public static final String TRANSACTION_USE_DELETE_SINGLE_DEFAULT = "false";

  // overlap the delete and insert operation
  public static final String TRANSACTION_OVERLAP_DELETE_INSERTS_PROPERTY = "ck.use_delete_overlap";
  public static final String TRANSACTION_OVERLAP_DELETE_INSERTS_DEFAULT = "false";

  // Enable transaction tracing on a sampled stream of transactions -- 1% if ==100, 0.1% if ==1000, defaults to off
  @VisibleForTesting
  static final String CK_TRANSACTION_TRACE_COUNT = "ck.transactiontracecount";
  private static final String CK_TRANSACTION_TRACE_COUNT_DEFAULT = "0";
  private int ckTransactionTraceCount = Integer.parseInt(CK_TRANSACTION_TRACE_COUNT_DEFAULT);
  /**
   * Each thread keeps its own transaction counter, so tracing samples per thread.
   */
  private ThreadLocal<Long> threadTransactionCount = ThreadLocal.withInitial(()  -> 0L);

  // Traced transaction ids start with this prefix, followed by hostname, thread id and nano time,
  // so they are findable by grep in trace files.
  @VisibleForTesting
  static final String CK_TRANSACTION_TRACE_PREFIX = "ck.transactiontraceprefix";
  private static final String CK_TRANSACTION_TRACE_PREFIX_DEFAULT = "ycsbck";
  private String transactionPrefix = CK_TRANSACTION_TRACE_PREFIX_DEFAULT;

  public static final String TRANSACTION_USE_CK_PROPERTY = "ck";
  public static final String TRANSACTION_USE_CK_DEFAULT = "false";

  /**
   * Keep track of the DNA (distribution of transactions) and use this distribution to simulate transactions.
   */
  private final CKHistogramGenerator<TransactionDNA> ckhistogram = new CKHistogramGenerator<>(
      new TransactionDNA(1, 1, 1));

  /**
   * Keep track of size distribution of Keys, values written, and deleted.
   */
  private CKHistogramGenerator<Integer> ckvaluesize;

  private boolean useDelete;
  private long useDeleteZonesFreq;
  private boolean useDeleteSingle;
  private boolean useDeleteOverlap;
  private boolean useCK;


  private String hostname = null;

  @Override
  public void init(Properties p) throws WorkloadException {
    super.init(p);
    final String fieldNamePrefix = p.getProperty(FIELD_NAME_PREFIX, FIELD_NAME_PREFIX_DEFAULT);
    // Field names are built as prefix plus index, from 0 to fieldcount - 1.
    for (int i = 0; i < fieldcount; i++) {
      fieldnames.add(fieldNamePrefix + i);
    }

    useCK = Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_CK_PROPERTY,
        TRANSACTION_USE_CK_DEFAULT));

    useDelete = Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_DELETE_PROPERTY,
        TRANSACTION_USE_DELETE_DEFAULT));

    useDeleteZonesFreq = Long.parseLong(p.getProperty(TRANSACTION_USE_DELETE_ZONES_PROPERTY,
        TRANSACTION_USE_DELETE_ZONES_DEFAULT));

    useDeleteSingle = Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_DELETE_SINGLE_PROPERTY,
        TRANSACTION_USE_DELETE_SINGLE_DEFAULT));

    useDeleteOverlap = Boolean.parseBoolean(p.getProperty(TRANSACTION_OVERLAP_DELETE_INSERTS_PROPERTY,
        TRANSACTION_OVERLAP_DELETE_INSERTS_DEFAULT));

    ckTransactionTraceCount =
        Integer.parseInt(p.getProperty(CK_TRANSACTION_TRACE_COUNT, CK_TRANSACTION_TRACE_COUNT_DEFAULT));

    // Check that only one transaction trace command is chosen. Check we are not running with driver property.
    if (ckTransactionTraceCount > 0 && Boolean.parseBoolean(p.getProperty("foundationdb.settransactiontrace", ""))) {
      throw new IllegalArgumentException(CK_TRANSACTION_TRACE_COUNT +
          " and foundationdb.settransactiontrace are incompatible; choose one or the other");
    }

    transactionPrefix = p.getProperty(CK_TRANSACTION_TRACE_PREFIX, CK_TRANSACTION_TRACE_PREFIX_DEFAULT);

    LOGGER.info("useCK={} useDelete={} useDeleteZonesFreq={} useDeleteSingle={} useOverlap={} fieldcount={}",
        useCK, useDelete, useDeleteZonesFreq, useDeleteSingle, useDeleteOverlap, fieldcount);

    loadHistograms(p);

    // Deletes remove rows that the integrity check later expects to find.
    if ((useDelete || useDeleteZonesFreq > 0 || useDeleteSingle || useDeleteOverlap) && dataintegrity) {
      System.err.println("WARNING: the delete option will break the data integrity check");
    }

    try {
      // Keep only the part of the hostname before the first dot, so trace identifiers stay short.
      this.hostname = InetAddress.getLocalHost().getHostName().replaceAll("\\..*", "");
    } catch (UnknownHostException e) {
      this.hostname = "NONE";
    }
  }

  @Override
  public Object initThread(DB db, Properties p, int mythreadid, int threadcount) throws WorkloadException {
    Object context = super.initThread(db, p, mythreadid, threadcount);

    // Swallow 'The protocol version of the cluster has changed' messages on startup.
    TransactionalDB transactionalDB = (TransactionalDB) ((DBWrapper) db).getUnderlyingDatabase();
    boolean success = false;
    // Up to 100 probes, each preceded by a 3 s sleep, so a thread may wait about 300 s before
    // giving up.
    int count = 100;
    int pause = 3000;
    for (int i = 0; i < count; i++) {
      LOGGER.debug("Probing DB read version so as to swallow 'The protocol version of the" +
          " cluster has changed' message; attempt={}, pre-pause={}", i, pause);
      try (Transaction transaction = transactionalDB.newTransaction()) {
        // Lock-aware lets the probe read a version even while the database is locked.
        transaction.options().setLockAware();
        Thread.sleep(pause);
        // Or we could do a db.read in here...
        long version = transaction.getReadVersion().get();
        LOGGER.debug("Read Version={}, initialized thread", version);
        success = true;
        break;
      } catch (InterruptedException e) {
        LOGGER.warn("Ignoring, retrying..", e);
      } catch (ExecutionException e) {
        // Only the protocol-change error is retried. Any other execution failure aborts thread
        // start.
        if (isFdbVersionProtocolChangedException(e)) {
          LOGGER.trace("Retrying", e);
        } else {
          throw new RuntimeException(e);
        }
      }
    }

    if (!success) {
      throw new WorkloadException("Failed " + Thread.currentThread().getName() + " after looping " + count + " times.");
    }
    return context;
  }

  private static boolean isFdbVersionProtocolChangedException(ExecutionException executionException) {
    // Walk the whole cause chain, because the FDBException may be wrapped more than once.
    for (Throwable e = executionException; e != null; e = e.getCause()) {
      if (e instanceof FDBException &&
          e.getMessage() != null &&
          e.getMessage().contains("The protocol version of the cluster has changed")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Load the histograms from the file paths specified in the properties file.
   */
  private void loadHistograms(Properties p) throws WorkloadException {
    int minFreq = Integer.parseInt(p.getProperty(
        TRANSACTION_HISTOGRAM_MIN_FREQUENCY_PROPERTY,
        TRANSACTION_HISTOGRAM_MIN_FREQUENCY_DEFAULT));

    loadCKHistogram(
        getFile(p.getProperty(
            TRANSACTION_HISTOGRAM_FILE_PROPERTY,
            TRANSACTION_HISTOGRAM_FILE_PROPERTY_DEFAULT)),
        minFreq);

    loadSizeHistogram(
        getFile(p.getProperty(VALUE_SIZE_HISTOGRAM_FILE_PROPERTY,
            VALUE_SIZE_HISTOGRAM_FILE_PROPERTY_DEFAULT)));
  }

  private File getFile(final String path) {
    File file = new File(path);
    if (file.exists()) {
      return file;
    }
    // If the path is not found on the file system, look it up as a classpath resource. A path
    // present in neither place is returned as given, such as the size histogram's "ycsb".
    URL resource = this.getClass().getClassLoader().getResource(path);
    return resource == null ? file : new File(resource.getFile());
  }

  @VisibleForTesting
  Transaction beginTransaction(TransactionalDB db) {
    Measurements measurements = Measurements.getMeasurements();
    long ist = measurements.getIntendedStartTimeNs();
    long st = System.nanoTime();
    Transaction tr = db.newTransaction();
    long en = System.nanoTime();
    // Latencies are recorded in microseconds and cast to int. measureIntended counts from the
    // intended start, so it includes queueing delay.
    measurements.measure("BEGIN_TRANSACTION", (int) ((en - st) / 1000));
    measurements.measureIntended("BEGIN_TRANSACTION", (int) ((en - ist) / 1000));
    return tr;
  }

  private void commitTransaction(TransactionalDB db, Transaction tr) {
    Measurements measurements = Measurements.getMeasurements();
    long ist = measurements.getIntendedStartTimeNs();
    long st = System.nanoTime();
    // A null transaction means committing the transaction the DB itself tracks, as in the non-CK
    // path.
    if (tr == null) {
      db.commitTransaction();
    } else {
      db.commitAndCloseTransaction(tr);
    }
    long en = System.nanoTime();
    measurements.measure("COMMIT_TRANSACTION", (int) ((en - st) / 1000));
    measurements.measureIntended("COMMIT_TRANSACTION", (int) ((en - ist) / 1000));
  }

  private void logFailure(TransactionalDB db) {
    Measurements measurements = Measurements.getMeasurements();
    long ist = measurements.getIntendedStartTimeNs();
    long st = System.nanoTime();
    try {
      db.rollbackTransaction();
    } catch(Throwable e) {
      LOGGER.error("rollback failed");
    }
    long en = System.nanoTime();
    measurements.measure("COMMIT_TRANSACTION_ROLLEDBACK", (int) ((en - st) / 1000));
    measurements.measureIntended("COMMIT_TRANSACTION_ROLLEDBACK", (int) ((en - ist) / 1000));
  }

  public boolean doTransaction(DB db, Object threadState) {
    if (this.useCK) {
      return doTransactionCK(db);
    }
    DBWrapper wrapper = (DBWrapper) db;
    TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    try {
      // This path runs only reads and inserts. The DNA's delete count is not used here.
      beginTransaction(transactionalDB);
      // Get the DNA of a transaction to simulate, i.e., how many read operations, write operations,
      // and delete operations are executed in this transaction
      TransactionDNA dna = ckhistogram.get();

      // Execute read operations
      for (int i = 0; i < dna.getReads(); i++) {
        doTransactionRead(db);
      }

      // Execute insert operations
      for (int i = 0; i < dna.getWrites(); i++) {
        doTransactionInsert(db);
      }
      commitTransaction(transactionalDB, null);
    } catch (Exception e) {
      LOGGER.error("doTransaction Failed: {}", e.getMessage());
      logFailure(transactionalDB);
    }
    // Always true, so a failed transaction is logged and measured but does not stop the run.
    return true;
  }

  /** Returns fresh, random keynums.
   */
  private List<Long> getKeynums(long count) {
    // Each key comes from the workload's key chooser and passes through hashOf, matching how keys
    // were inserted.
    return LongStream.range(0, count).map(i -> hashOf(nextKeynum())).boxed().collect(Collectors.toList());
  }

  /**
   * Do a combined transaction.
   */
  public boolean doTransactionCK(DB db) {
    DBWrapper wrapper = (DBWrapper) db;
    TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    Instant start = Instant.now();
    TransactionDNA dna = ckhistogram.get();
    Transaction transaction = beginTransaction(transactionalDB);
    // With read-your-writes disabled, reads in this transaction do not see its own writes. The
    // scans are issued before any delete or insert anyway.
    transaction.options().setReadYourWritesDisable();
    String tid = null;
    try {
      tid = enableTransactionTrace(transaction);
      if (dna.getReads() > 0) {
        // Do the scans
        List<?> contexts = getKeynums(dna.getReads()).
            stream().
            map(k -> transactionalDB.beginAsyncScan(transaction, k, recordcount)).
            collect(Collectors.toList());
        // Each scan is measured and its status reported separately, and rows are verified only
        // when data integrity is on.
        for (Object context : contexts) {
            TransactionalDB.AsyncScanResult asyncScanResult =
                    transactionalDB.completeAsyncScan(context, getFields());
            wrapper.measure("SCAN", asyncScanResult.getStatus(),
                    asyncScanResult.getIntendedStartTimeNanos(),
                    asyncScanResult.getStartNanos(),
                    System.nanoTime());
            Measurements.getMeasurements().reportStatus("SCAN", asyncScanResult.getStatus());
          if (dataintegrity) {
            verifyRow(asyncScanResult.getRecNum(), asyncScanResult.getCells());
          }
        }
      }
      List<Long> recNumsInserts = null;
      // Deletes run only when a delete mode is enabled and the DNA asks for at least one delete.
      if ((useDeleteSingle || this.useDelete || useDeleteOverlap) && dna.getDeletes() > 0) {
        // Do deletes
        List<Long> recNumsDeletes;
        if (useDeleteOverlap && dna.getWrites() > 0) {
          // Make sure delete and inserted overlap.
          List<Long> recNumsTmp = getKeynums(Math.max(dna.getDeletes(), dna.getWrites()));
          recNumsInserts = recNumsTmp.subList(0, dna.getWrites());
          recNumsDeletes = recNumsTmp.subList(0, dna.getDeletes());
        } else {
          recNumsDeletes = getKeynums(dna.getDeletes());
        }
        if (this.useDeleteSingle) {
          for (long keyNum : recNumsDeletes) {
            doTransactionDeleteSingle(keyNum, transactionalDB, wrapper, transaction);
          }
        } else {
          for (long keyNum : recNumsDeletes) {
            doTransactionDeleteOne(keyNum, transactionalDB, wrapper, transaction);
          }
        }
      }

      if (useDeleteZonesFreq > 0) {
        long recNum = hashOf(nextKeynum());
        // The drawn key is hashed again and tested for divisibility, so a zone delete happens in
        // roughly one of every useDeleteZonesFreq transactions. With ordered inserts, hashOf
        // returns its input, so the test is recNum % freq.
        if (0 == hashOf(recNum) % useDeleteZonesFreq) {
          doTransactionDeleteZone(recNum, transactionalDB, wrapper, transaction);
        }
      }
      // Execute insert operations
      if (dna.getWrites() > 0) {
        // Reuse the overlapping keys chosen for deletes when there are any. Otherwise draw fresh
        // keys.
        if (recNumsInserts == null) {
          recNumsInserts = getKeynums(dna.getWrites());
        }
        for (long keyNum : recNumsInserts) {
          doTransactionInsert(keyNum, transactionalDB, wrapper, transaction);
        }
      }
      commitTransaction(transactionalDB, transaction);
      // Transaction details are logged only for traced transactions.
      if (tid != null) {
        Duration duration = Duration.between(start, Instant.now());
        LOGGER.debug(describeTransaction(duration, tid, dna));
      }
    } catch (Exception e) {
      Duration duration = Duration.between(start, Instant.now());
      LOGGER.error("doTransaction Failed; " + describeTransaction(duration, tid, dna), e);
      logFailure(transactionalDB);
    } finally {
      // The transaction is closed in every case, including after a failure.
      if (transaction != null) {
        transaction.close();
      }
    }
    // Always true, so failures do not end the run.
    return true;
  }

  /**
   * Enables tracing on a sampled subset of this thread's transactions.
   * @return transactionId returned if we are sampling transactions for tracing and this transaction is chosen;
   * null otherwise.
   */
  String enableTransactionTrace(Transaction transaction) {
    if (this.ckTransactionTraceCount <= 0) {
      // Not enabled. -1, 0, stuff like this is not enabled.
      return null;
    }
    String tid = null;
    long count = threadTransactionCount.get();
    // The counter starts at 0, so each thread traces its first transaction. With a count of 100,
    // transactions 0, 100, 200 and so on are traced.
    if (count % ckTransactionTraceCount == 0) {
      tid = enableTransactionTraceOptions(transaction, transactionPrefix);
    }
    // Count every transaction on this thread.
    threadTransactionCount.set(count + 1);
    return tid;
  }

  @VisibleForTesting
  String enableTransactionTraceOptions(final Transaction tr, final String prefix) {
    // The identifier is prefix, short hostname, thread id and nano time joined by dashes, so
    // traced transactions can be told apart across hosts and threads.
    String tid = String.format("%s-%s-%s-%s", prefix, hostname, Thread.currentThread().getId(), System.nanoTime());
    // Keep the debug transaction identifier short; truncate it if too long.
    tr.options().setDebugTransactionIdentifier(tid.length() >= 100? tid.substring(0, 99): tid);
    tr.options().setLogTransaction();
    tr.options().setServerRequestTracing();
    return tid;
  }

  static String describeTransaction(Duration duration, String tid, TransactionDNA dna) {
    return new StringBuilder("tid=").
        append(tid == null? "UNDEFINED": tid).
        append(", duration=").append(duration).
        append(", read=").append(dna.getReads()).
        append(", write=").append(dna.getWrites()).
        append(", delete=").append(dna.getDeletes()).
        toString();
  }

  public void doTransactionInsert(long recNum, TransactionalDB db, DBWrapper wrapper, Transaction transaction) {
    HashMap<String, ByteIterator> values = buildValues(recNum);
    wrapper.dbAction(() -> db.insert(transaction, recNum, values),
      db.getClass().getSimpleName() + "#insert", "INSERT");
  }

  /**
   * Inserts are done in chunks, one transaction per chunk, retried if the transaction fails.
   */
  @Override
  public boolean mayInsertChunk() {
    return true;
  }

  @Override
  public boolean doInsertChunk(DB db, Object threadstate, long count) throws WorkloadException {
    DBWrapper wrapper = (DBWrapper) db;
    TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    // A count that is zero or negative falls back to 200 keys. The long is cast to int first, so a
    // count above Integer.MAX_VALUE wraps, and if the result is not positive, 200 is also used.
    int c = (int) count > 0? (int) count: 200;
    long[] recNums = new long[c];
    for (int i = 0; i < c; i++) {
      // Keys are drawn once, before the retry loop, so every attempt inserts the same records.
      int keynum = keysequence.nextValue().intValue();
      recNums[i] = hashOf(keynum);
    }
    // At least one attempt is made even when insertionRetryLimit is zero or negative.
    for (int i = 0; i < Math.max(insertionRetryLimit, 1); i++) {
      try (Transaction transaction = beginTransaction(transactionalDB)) {
        for (long recNum : recNums) {
          HashMap<String, ByteIterator> values = buildValues(recNum);
          // Any insert that is not OK aborts this attempt, and the whole chunk is retried in a new
          // transaction.
          Status status = wrapper.dbAction(() -> transactionalDB.insert(transaction, recNum, values),
            db.getClass().getSimpleName() + "#insert", "INSERT");
          if (null == status || !status.isOk()){
            String msg = status == null? "null status": status.toString();
            LOGGER.warn("insertion failed: {} {}", recNum, msg);
            throw new WorkloadException(msg);
          }
        }
        // One commit covers the whole chunk, so either all records are written or the chunk is
        // retried.
        commitTransaction(transactionalDB, transaction);
        return true;
      } catch (Exception ex) {
        LOGGER.warn("Retrying insertion, retry count: {}", i, ex);
        insertRetrySleep();
        // Retry; don't break here -- fall out and we retry.
      }
    }
    LOGGER.warn("Error inserting, not retrying any more. Insertion Retry Limit: {}", insertionRetryLimit);
    return false;
  }

  @Override
  public boolean doInsert(DB db, Object threadstate) {
    // Own insert method so failed inserts are retried.
    int keynum = keysequence.nextValue().intValue();
    long recNum = hashOf(keynum);
    DBWrapper wrapper = (DBWrapper) db;
    TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    HashMap<String, ByteIterator> values = buildValues(recNum);
    for (int i = 0; i < Math.max(insertionRetryLimit, 1); i++) {
      // Each attempt uses a new transaction, closed by try-with-resources.
      try (Transaction transaction = transactionalDB.newTransaction()) {
        Status status = wrapper.dbAction(() -> transactionalDB.insert(transaction, recNum, values),
          db.getClass().getSimpleName() + "#insert", "INSERT");
        transactionalDB.commitTransaction(transaction);
        if (null != status && status.isOk()) {
          return true;
        }
        // Loop around if problem. Fall out if success.
      } catch (Exception ex) {
        LOGGER.warn("Retrying insertion, retry count: {}", i, ex);
        insertRetrySleep();
      }
    }
    LOGGER.warn("Error inserting, not retrying any more. Insertion Retry Limit: {}", insertionRetryLimit);
    return false;
  }

  private void insertRetrySleep() {
    // The sleep is jittered to 0.8 to 1.2 times the retry interval in seconds. For example, an
    // interval of 3 gives a sleep of 2400 to 3600 ms.
    int sleepTime = (int) (1000 * insertionRetryInterval * (0.8 + 0.4 * Math.random()));
    try {
      Thread.sleep(sleepTime);
    } catch (InterruptedException ignore) {
      LOGGER.warn("sleep interrupted. Sleeptime: {}", sleepTime);
    }
  }

  /**
   * Delete one key value record.
   */
  public void doTransactionDeleteOne(long recNum, TransactionalDB db, DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteRange(tr, recNum, 1), db.getClass().getSimpleName() + "#delete",
        "DELETE");
  }

  /**
   * Delete a single key from the store.
   */
  public void doTransactionDeleteSingle(long recNum, TransactionalDB db, DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteSingle(tr, recNum), db.getClass().getSimpleName() + "#delete",
      "DELETE");
  }

  /**
   * Deletes a fixed-size range of keys starting at recNum.
   */
  public void doTransactionDeleteZone(long recNum, TransactionalDB db, DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteRange(tr, recNum, 953_994_334_254L), db.getClass().getSimpleName() + "#delete_zone",
        "DELETE_ZONE");
  }

  private Set<String> getFields() {
    final Set<String> fields;
    if (!readallfields) {
      // Read a random field.
      String fieldname = fieldnames.get(fieldchooser.nextValue().intValue());
      // A single randomly chosen field is read.
      fields = new HashSet<>(1);  // 1 capacity
      fields.add(fieldname);
    } else if (dataintegrity || readallfieldsbyname) {
      // Read all fields (and maybe verify).
      fields = new HashSet<>(fieldnames);
    } else {
      // Null asks the DB for all fields without naming them.
      fields = null;    // read all fields
    }
    return fields;
  }

  /**
   * Helper method to get the hashed version of a key if ordered inserts are not enabled.
   */
  private long hashOf(long val) {
    // With ordered inserts, keys stay sequential. Otherwise they are spread by hashing.
    return orderedinserts ? val : Utils.hash(val);
  }

  /**
   * Build the appropriate value for the record and field.
   */
  private String buildFieldValue(long recNum, String fieldKey, int size) {
    // For example, the key "field0" has length 6, so any requested size below 36 becomes 36. The
    // header recNum:key:size: always fits.
    size = Math.max(size, fieldKey.length() + 30); // Make sure size is at least the key length plus 30.
    StringBuilder sb = new StringBuilder(size);
    // The header includes the final size, so a value can only be regenerated from the same size.
    sb.append(recNum).append(':').append(fieldKey).append(':').append(size).append(':');
    if (sb.length() < size) {
      long code = recNum + fieldKey.hashCode();
      while (sb.length() < size) {
        // The filler is a chain of hashes seeded from recNum plus the key hash. It is
        // deterministic, so verification can rebuild it exactly.
        sb.append(':').append(code);
        code = Utils.hash(code);
      }
      // The builder may overshoot by one appended chunk. It is cut back so the value is exactly
      // size characters long.
      sb.setLength(size);
    }
    return sb.toString();
  }

  private boolean verifyFieldValue(String value, long recNum, String fieldKey, int size) {
    // Verification rebuilds the expected value and checks that it is a prefix of the stored value.
    return value.startsWith(buildFieldValue(recNum, fieldKey, size));
  }

  /**
   * For debugging, we can validate that data inserted is sane and is intact.
   */
  private void verifyRow(long recNum, Map<String, ByteIterator> cells) {
    Status verifyStatus = Status.OK;
    long startTime = System.nanoTime();
    if (cells != null && !cells.isEmpty()) {
      for (Map.Entry<String, ByteIterator> entry : cells.entrySet()) {
        String fieldValue = entry.getValue().toString();
        // The stored value's own length is passed as the size, so the rebuilt header and filler
        // match a value that has not been altered.
        if (!verifyFieldValue(fieldValue, recNum, entry.getKey(), fieldValue.length())) {
          verifyStatus = Status.UNEXPECTED_STATE;
          break;
        }
      }
    } else {
      // A missing or empty row counts as an error, not as a match.
      verifyStatus = Status.ERROR;
    }
    long endTime = System.nanoTime();
    measurements.measure("VERIFY", (int) (endTime - startTime) / 1000);
    measurements.reportStatus("VERIFY", verifyStatus);
  }

  protected HashMap<String, ByteIterator> buildValues(long recNum) {
    HashMap<String, ByteIterator> values = new HashMap<>();
    if (ckvaluesize == null) {
      // The YCSB way: each field gets a size from the field length generator.
      for (String fieldkey : fieldnames) {
        int size = this.fieldlengthgenerator.nextValue().intValue();
        values.put(fieldkey, new StringByteIterator(buildFieldValue(recNum, fieldkey, size)));
      }
    } else {
      // Size sampled from the size histogram.
      int size = ckvaluesize.get();
      LOGGER.trace("ck size histogram: {}", size);
      // Split the sampled size evenly across the fields.
      if (fieldcount > 1) {
        // The sampled size is a per-row total. For example, 1000 across 10 fields gives 100 per
        // field, and buildFieldValue then raises each field to its minimum if needed.
        size /= (int) fieldcount;
      }
      for (String fieldKey : fieldnames) {
        values.put(fieldKey, new StringByteIterator(buildFieldValue(recNum, fieldKey, size)));
      }
    }
    return values;
  }

  /**
   * Represent a Transaction: frequencies of key/value ops for a transaction, a read, a write and a delete.
   */
  static class TransactionDNA {

    private final int reads;
    private final int writes;
    private final int deletes;

    /**
     * Represents a DNA of a transaction.
     * @param reads Number of reads
     * @param writes Number of writes
     * @param deletes Number of deletes
     */
    TransactionDNA(int reads, int writes, int deletes) {
      this.reads = reads;
      this.writes = writes;
      this.deletes = deletes;
    }

    /**
     * @return the number of read operations in this transaction.
     */
    public int getReads() {
      return reads;
    }

    /**
     * @return the number of write operations in this transaction.
     */
    public int getWrites() {
      return writes;
    }

    /**
     * @return the number of delete operations in this transaction.
     */
    public int getDeletes() {
      return deletes;
    }
  }

  /**
   * Read the data from the file specified into the histogram.
   *
   * @param minFreq       minimum freq of occurrence to be considered while creating the histogram
   */
  protected void loadCKHistogram(File histogramFile, int minFreq) throws WorkloadException {
    LOGGER.info("loadCKHistogram: file={} minFreq={}", histogramFile, minFreq);
    try (BufferedReader in = new BufferedReader(new FileReader(histogramFile))) {
      // Each data line holds four comma-separated integers: reads, writes, deletes and frequency.
      // Text after '#' and blanks around the rest are ignored, and lines that do not match are
      // skipped.
      Pattern patternReadWriteCountLine = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+)");
      String line;
      while ((line = in.readLine()) != null) {
        int i = line.indexOf('#');
        if (i > -1) {
          line = line.substring(0, i);
        }
        Matcher m = patternReadWriteCountLine.matcher(line.trim());
        if (m.matches()) {
          int freq = Integer.parseInt(m.group(4));
          // Rows below minFreq are dropped.
          if (freq >= minFreq) {
            int reads = Integer.parseInt(m.group(1));
            int writes = Integer.parseInt(m.group(2));
            int deletes = Integer.parseInt(m.group(3));
            this.ckhistogram.add(freq, new TransactionDNA(reads, writes, deletes));
          }
        }
      }
    } catch (IOException ioe) {
      throw new WorkloadException(ioe);
    }
    this.ckhistogram.sort();

    // A file with no usable rows at or above minFreq is rejected instead of leaving the histogram
    // empty.
    if (this.ckhistogram.getTotalFreq() <= 0) {
      throw new WorkloadException("Failed to add entries from " + histogramFile + "; minFreq=" + minFreq);
    }
  }

  /**
   * Load histogram of size to be used in values.
   */
  protected void loadSizeHistogram(File histogramFile) throws WorkloadException {
    LOGGER.info("loadSizeHistogram: file={}", histogramFile);
    // Done only if we can carry out a "transaction" with one Key for example vs all the keys in a row.
    if (!this.useCK || histogramFile.getPath().equals("ycsb")) {
      this.ckvaluesize = null;
      return;
    }

    // The size histogram is built only in CK mode. Otherwise values use the field length
    // generator.
    this.ckvaluesize = new CKHistogramGenerator<>(1);
    try (BufferedReader in = new BufferedReader(new FileReader(histogramFile))) {
      // Each line holds a size and a frequency, separated by one or more non-word characters such
      // as a comma or spaces.
      Pattern patternReadWriteCountLine = Pattern.compile("(\\d+)\\W+(\\d+)");
      String line;
      while ((line = in.readLine()) != null) {
        int i = line.indexOf('#');
        if (i > -1) {
          line = line.substring(0, i);
        }
        Matcher m = patternReadWriteCountLine.matcher(line.trim());
        if (m.matches()) {
          int size = Integer.parseInt(m.group(1));
          long freq = Long.parseLong(m.group(2));
          this.ckvaluesize.add(freq, size);
        }
      }
    } catch (IOException ioe) {
      throw new WorkloadException(ioe);
    }
    this.ckvaluesize.sort();
  }

  @VisibleForTesting
  CKHistogramGenerator getCKHistogram() {
    return this.ckhistogram;
  }
}
