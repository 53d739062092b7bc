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
 * A TransactionalWorkload, for doing multiple Insert/Delete/Get/Range-Read operations in one go.
 */
public class TransactionalWorkload extends CoreWorkload {

  private static final Logger LOGGER = LogManager.getLogger(TransactionalWorkload.class);

  // ==== Histogram of Transaction Read-Write Counts and Overall Frequencies ====
  public static final String TRANSACTION_HISTOGRAM_FILE_PROPERTY = "ck.transaction.histogram";
  public static final String TRANSACTION_HISTOGRAM_FILE_PROPERTY_DEFAULT = "ck.transaction.histogram";

  // ==== Histogram of Value Sizes frequencies ====
  public static final String VALUE_SIZE_HISTOGRAM_FILE_PROPERTY = "ck.size.histogram";
  public static final String VALUE_SIZE_HISTOGRAM_FILE_PROPERTY_DEFAULT = "ck.size.histogram";

  // ==== Minimum # of frequencies for a given Transaction R/W histogram line to be applied ====
  public static final String TRANSACTION_HISTOGRAM_MIN_FREQUENCY_PROPERTY = "ck.histogram_min_frequency";
  public static final String TRANSACTION_HISTOGRAM_MIN_FREQUENCY_DEFAULT = "1";

  // ==== Deletes actual Key-Values ====
  public static final String TRANSACTION_USE_DELETE_PROPERTY = "ck.use_delete";
  public static final String TRANSACTION_USE_DELETE_DEFAULT = "false";
  public static final String TRANSACTION_USE_DELETE_ZONES_PROPERTY = "ck.delete_zones_freq";
  public static final String TRANSACTION_USE_DELETE_ZONES_DEFAULT = "0";

  // ==== Deletes actual Key-Values, but using Deletes of a single Key-Value ====
  public static final String TRANSACTION_USE_DELETE_SINGLE_PROPERTY = "ck.use_delete_single";
  public static final String TRANSACTION_USE_DELETE_SINGLE_DEFAULT = "false";

  public static final String TRANSACTION_OVERLAP_DELETE_INSERTS_PROPERTY = "ck.use_delete_overlap";
  public static final String TRANSACTION_OVERLAP_DELETE_INSERTS_DEFAULT = "false";

  @VisibleForTesting
  static final String CK_TRANSACTION_TRACE_COUNT = "ck.transactiontracecount";
  private static final String CK_TRANSACTION_TRACE_COUNT_DEFAULT = "0";

  /**
   * Zero, the default, leaves per-transaction tracing off.
   */
  private int ckTransactionTraceCount = Integer.parseInt(CK_TRANSACTION_TRACE_COUNT_DEFAULT);

  /**
   * Per-thread count of {@link #enableTransactionTrace(Transaction)} invocations; every
   * {@link #ckTransactionTraceCount}-th one gets a transaction trace.
   */
  private ThreadLocal<Long> threadTransactionCount = ThreadLocal.withInitial(() -> 0L);

  @VisibleForTesting
  static final String CK_TRANSACTION_TRACE_PREFIX = "ck.transactiontraceprefix";
  private static final String CK_TRANSACTION_TRACE_PREFIX_DEFAULT = "ycsbck";

  /**
   * The prefix starts every trace identifier made in enableTransactionTraceOptions.
   */
  private String transactionPrefix = CK_TRANSACTION_TRACE_PREFIX_DEFAULT;


  /**
   * Governs whether to use {@link CoreWorkload} or {@link TransactionalWorkload#doTransactionCK(DB)}.
   */
  public static final String TRANSACTION_USE_CK_PROPERTY = "ck";
  public static final String TRANSACTION_USE_CK_DEFAULT = "false";

  /**
   * Histogram of Transaction Reads, Writes, Frequencies
   */
  private final CKHistogramGenerator<TransactionDNA> ckhistogram =
    new CKHistogramGenerator<>(new TransactionDNA(1, 1, 1));

  /**
   * Histogram of Value Sizes
   */
  private CKHistogramGenerator<Integer> ckvaluesize;

  /**
   * Enables deletes that go through deleteRange with a span of one key.
   */
  private boolean useDelete;

  /**
   * A zone delete is issued in a transaction when the hash of a random key number
   * is 0 modulo this number.
   */
  private long useDeleteZonesFreq;

  /**
   * When set, deletes go through deleteSingle instead of deleteRange.
   */
  private boolean useDeleteSingle;

  /**
   * When set, deleted keys are reused as insert keys in the same transaction.
   */
  private boolean useDeleteOverlap;

  /**
   * When set, doTransaction takes the CK path and the size histogram is loaded.
   */
  private boolean useCK;

  private String hostname = null;

  @Override
  public void init(Properties p) throws WorkloadException {
    super.init(p);

    String fieldNamePrefix = p.getProperty(FIELD_NAME_PREFIX, FIELD_NAME_PREFIX_DEFAULT);
    // Field names are rebuilt here from the prefix and fieldcount.
    for (int i = 0; i < fieldcount; i++) {
      fieldnames.add(fieldNamePrefix + i);
    }

    useCK = Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_CK_PROPERTY, TRANSACTION_USE_CK_DEFAULT));
    useDelete = Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_DELETE_PROPERTY, TRANSACTION_USE_DELETE_DEFAULT));
    useDeleteZonesFreq =
      Long.parseLong(p.getProperty(TRANSACTION_USE_DELETE_ZONES_PROPERTY, TRANSACTION_USE_DELETE_ZONES_DEFAULT));

    useDeleteSingle =
      Boolean.parseBoolean(p.getProperty(TRANSACTION_USE_DELETE_SINGLE_PROPERTY, TRANSACTION_USE_DELETE_SINGLE_DEFAULT));
    useDeleteOverlap =
      Boolean.parseBoolean(p.getProperty(TRANSACTION_OVERLAP_DELETE_INSERTS_PROPERTY, TRANSACTION_OVERLAP_DELETE_INSERTS_DEFAULT));

    ckTransactionTraceCount =
      Integer.parseInt(p.getProperty(CK_TRANSACTION_TRACE_COUNT, CK_TRANSACTION_TRACE_COUNT_DEFAULT));
    // Per-transaction tracing here and the driver-level transaction trace setting cannot both be
    // on; init fails fast instead.
    if (ckTransactionTraceCount > 0 &&
        Boolean.parseBoolean(p.getProperty("foundationdb.settransactiontrace", ""))) {
      throw new IllegalArgumentException(
        CK_TRANSACTION_TRACE_COUNT + " and foundationdb.settransactiontrace are incompatible; choose one or the other");
    }
    this.transactionPrefix = p.getProperty(CK_TRANSACTION_TRACE_PREFIX, CK_TRANSACTION_TRACE_PREFIX_DEFAULT);

    LOGGER.info("useCK={} useDelete={} useDeleteZonesFreq={} useDeleteSingle={} useOverlap={} fieldcount={}",
      useCK, useDelete, useDeleteZonesFreq, useDeleteSingle, useDeleteOverlap, fieldcount);

    loadHistograms(p);

    // Deleted or overwritten records can no longer be verified, so the combination is only warned
    // about, not refused.
    if ((useDelete || useDeleteZonesFreq > 0 || useDeleteSingle || useDeleteOverlap) && dataintegrity) {
      System.err.println("WARNING: the delete option will break the data integrity check");
    }
    try {
      // Keep only the short host name. For example, "db1.rack.local" becomes "db1", which keeps
      // trace identifiers short.
      this.hostname = InetAddress.getLocalHost().getHostName().replaceAll("\\..*", "");
    } catch (UnknownHostException e) {
      // A placeholder keeps trace identifiers well formed when the host cannot be resolved.
      this.hostname = "NONE";
    }
  }

  @Override
  public Object initThread(DB db, Properties p, int mythreadid, int threadcount) throws WorkloadException {
    Object context = super.initThread(db, p, mythreadid, threadcount);
    // A thread's first requests may fail with "The protocol version of the cluster has changed".
    // Workaround: When thread starts, probe the read version, pausing and retrying a limited number of times.

    final int retryLimit = 100;
    final int initialBackoffMillis = 3000;
    boolean success = false;

    final TransactionalDB transactionalDB = (TransactionalDB) ((DBWrapper) db).getUnderlyingDatabase();
    for (int i = 0; i < retryLimit; i++) {
      LOGGER.debug(
          "Probing DB read version so as to swallow 'The protocol version of the cluster has changed' message; " +
          "attempt={}, pre-pause={}", i, initialBackoffMillis);
      try (final Transaction transaction = transactionalDB.newTransaction()) {
        // Lock-aware lets the probe get a read version even while the database is locked.
        transaction.options().setLockAware();
        // The pause comes before every probe, including the first. Worst case is 100 attempts of 3
        // s, about 5 minutes per thread.
        Thread.sleep(initialBackoffMillis);
        long version = transaction.getReadVersion().get();
        LOGGER.debug("Read Version={}, initialized thread", version);
        success = true;
        break;
      } catch (InterruptedException e) {
        // An interrupt consumes one attempt and the loop carries on.
        LOGGER.warn("Ignoring, retrying..", e);
      } catch (ExecutionException e) {
        if (isFdbVersionProtocolChangedException(e)) {
          // Expected.  Retry:
          LOGGER.trace("Retrying", e);
        } else {
          // Any other failure aborts thread start instead of retrying.
          throw new RuntimeException(e);
        }
      }
    }
    if (!success) {
      throw new WorkloadException(
        "Failed " + Thread.currentThread().getName() + " after looping " + retryLimit + " times.");
    } else {
      return context;
    }
  }

  private static boolean isFdbVersionProtocolChangedException(ExecutionException executionException) {
    boolean isFdbVersionProtocolChanged = false;
    // The protocol error may be wrapped at any depth, so the whole cause chain is searched and not
    // just the top exception.
    for (Throwable e = executionException; e != null; e = e.getCause()) {
      if (e instanceof FDBException &&
          e.getMessage() != null &&
          e.getMessage().contains("The protocol version of the cluster has changed")) {
        isFdbVersionProtocolChanged = true;
        break;
      }
    }
    return isFdbVersionProtocolChanged;
  }

  private void loadHistograms(Properties p) throws WorkloadException {
    final int minFreq =
      Integer.parseInt(p.getProperty(TRANSACTION_HISTOGRAM_MIN_FREQUENCY_PROPERTY, TRANSACTION_HISTOGRAM_MIN_FREQUENCY_DEFAULT));
    loadCKHistogram(getFile(p.getProperty(TRANSACTION_HISTOGRAM_FILE_PROPERTY, TRANSACTION_HISTOGRAM_FILE_PROPERTY_DEFAULT)), minFreq);
    loadSizeHistogram(getFile(p.getProperty(VALUE_SIZE_HISTOGRAM_FILE_PROPERTY, VALUE_SIZE_HISTOGRAM_FILE_PROPERTY_DEFAULT)));
  }

  private File getFile(String path) {
    // First, attempt the path as given (relative or absolute); then relative to classloader.
    // ... Gives user ability to overlay classpath.
    File file = new File(path);
    if (file.exists()) {
      return file;
    } else {
      final URL resource = getClass().getClassLoader().getResource(path);
      // When neither location has the file, the original path is returned. Opening it then fails
      // and surfaces as a WorkloadException from the loader.
      return resource == null ? file : new File(resource.getFile());
    }
  }

  @VisibleForTesting
  Transaction beginTransaction(final TransactionalDB db) {
    final Measurements measurements = Measurements.getMeasurements();
    final long ist = measurements.getIntendedStartTimeNs();
    final long st = System.nanoTime();
    final Transaction tr = db.newTransaction();
    final long en = System.nanoTime();
    // Durations are recorded in microseconds, as nanoseconds divided by 1000.
    measurements.measure("BEGIN_TRANSACTION", (int) ((en - st) / 1000));
    // The intended-start variant also counts time spent waiting before the operation began.
    measurements.measureIntended("BEGIN_TRANSACTION", (int) ((en - ist) / 1000));
    return tr;
  }

  private void commitTransaction(final TransactionalDB db, final Transaction tr) {
    final Measurements measurements = Measurements.getMeasurements();
    final long ist = measurements.getIntendedStartTimeNs();
    final long st = System.nanoTime();
    // A null transaction means committing the database's own current transaction; the non-CK path
    // relies on this.
    if (tr == null) {
      db.commitTransaction();
    } else {
      db.commitAndCloseTransaction(tr);
    }
    final long en = System.nanoTime();
    measurements.measure("COMMIT_TRANSACTION", (int) ((en - st) / 1000));
    measurements.measureIntended("COMMIT_TRANSACTION", (int) ((en - ist) / 1000));
  }

  private void logFailure(final TransactionalDB db) {
    final Measurements measurements = Measurements.getMeasurements();
    final long ist = measurements.getIntendedStartTimeNs();
    final long st = System.nanoTime();
    try {
      // Rollback errors are only logged, so the rollback timing is always recorded and the caller
      // never sees a second exception.
      db.rollbackTransaction();
    } catch (final Throwable e) {
      LOGGER.error("rollback failed");
    }
    final long en = System.nanoTime();
    measurements.measure("COMMIT_TRANSACTION_ROLLEDBACK", (int) ((en - st) / 1000));
    measurements.measureIntended("COMMIT_TRANSACTION_ROLLEDBACK", (int) ((en - ist) / 1000));
  }

  /*
   * Bulk Transaction behavior
   * (1) Determine transaction DNA
   * (2) Perform Reads, Writes and Deletes based on DNA
   */
  @Override
  public boolean doTransaction(final DB db, final Object threadState) {
    if (useCK) {
      return doTransactionCK(db);
    } else {
      final DBWrapper wrapper = (DBWrapper) db;
      final TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
      try {
        // In this path the returned transaction is not used; reads and inserts go through the DB
        // wrapper and the commit goes to the database's current transaction.
        beginTransaction(transactionalDB);
        final TransactionDNA dna = ckhistogram.get();
        for (int i = 0; i < dna.getReads(); i++) {
          doTransactionRead(db);
        }
        for (int i = 0; i < dna.getWrites(); i++) {
          doTransactionInsert(db);
        }
        commitTransaction(transactionalDB, null);
      } catch (final Exception e) {
        LOGGER.error("doTransaction Failed: {}", e.getMessage());
        logFailure(transactionalDB);
      }
      // The result is true even after a failure, so failed transactions show up only in the log
      // and in the rollback measurement, not as driver errors.
      return true;
    }
  }

  private List<Long> getKeynums(final long count) {
    // Each key number is drawn independently and passed through hashOf, so a list can contain
    // duplicates.
    return LongStream.range(0, count).map(i -> hashOf(nextKeynum())).boxed().collect(Collectors.toList());
  }

  /**
   * Does a transaction via the following steps:
   * <ul>
   *   <li/> Begin Transaction
   *   <li/> Issue async reads
   *   <li/> Pull the read requests serially, finalize them
   *   <li/> Retrieve and aggregate, wrap up
   *   <li/> Issue writes
   *   <li/> Commit
   * </ul>
   *
   * @param db a client to the database.
   */
  public boolean doTransactionCK(final DB db) {
    final DBWrapper wrapper = (DBWrapper) db;
    final TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();

    final Instant start = Instant.now();
    final TransactionDNA dna = ckhistogram.get();

    // Use a single Transaction backing a few operations.
    Transaction transaction = beginTransaction(transactionalDB);

    // Disable read-your-writes; possible optimization in some cases.  See
    // https://apple.github.io/foundationdb/transaction-options.html
    // If reading and writing in the same transaction, disabling read-your-writes will cause read conflict
    // ranges to also not be written, so only read keys whose correctness is not dependent on your own writes.
    transaction.options().setReadYourWritesDisable();
    String tid = null;
    try {
      tid = enableTransactionTrace(transaction);

      //
      // (1) Reads: Issue the reads as async, then pull them & accumulate.
      //
      if (dna.getReads() > 0) {
        // (1a) Fetch recIds to read
        List<Long> recNumsReads = getKeynums(dna.getReads());
        // (1b) Issue the Reads Asynchronously; have Requests handy
        List<Object> asyncTransactionContexts =
          recNumsReads.stream()
            .map(k -> transactionalDB.beginAsyncScan(transaction, k, recordcount))
            .collect(Collectors.toList());
        // (1c) Complete the reads and record the request
        for (Object asyncTransactionContext : asyncTransactionContexts) {
          // Completion runs in issue order; a slow first scan delays recording the later ones even
          // if they finished earlier.
          TransactionalDB.AsyncScanResult asyncScanResult =
            transactionalDB.completeAsyncScan(asyncTransactionContext, getFields());
          wrapper.measure("SCAN",
            asyncScanResult.getStatus(),
            asyncScanResult.getIntendedStartTimeNanos(),
            asyncScanResult.getStartNanos(),
            System.nanoTime());
          Measurements.getMeasurements().reportStatus("SCAN", asyncScanResult.getStatus());
          // Verification only runs when data integrity is on, which also makes getFields request
          // every field.
          if (dataintegrity) {
            verifyRow(asyncScanResult.getRecNum(), asyncScanResult.getCells());
          }
        }
      }
      //
      // (2) Deletes: Pre-generate the Write Keys; issue Deletes, pre-generate if using a feature that would overlap them
      //
      List<Long> recNumsInserts = null;
      // Deletes are issued only when one of the delete modes is on and the sampled DNA asks for at
      // least one delete.
      if ((useDeleteSingle || useDelete || useDeleteOverlap) && dna.getDeletes() > 0) {
        // (2a) Fetch recNums & Delete them synchronously (wrap with measuring)
        List<Long> recNumsDeletes;
        // Overlap only applies when there are writes to share keys with; otherwise the deletes get
        // their own keys.
        if (useDeleteOverlap && dna.getWrites() > 0) {
          List<Long> recNumsTmp = getKeynums(Math.max(dna.getDeletes(), dna.getWrites()));
          // With overlap, deletes and inserts share one key list. For example, 3 deletes and 5
          // writes draw 5 keys; the first 3 are deleted and then all 5 are re-inserted later in
          // the same transaction.
          recNumsInserts = recNumsTmp.subList(0, dna.getWrites());
          recNumsDeletes = recNumsTmp.subList(0, dna.getDeletes());
        } else {
          recNumsDeletes = getKeynums(dna.getDeletes());
        }
        if (useDeleteSingle) {
          for (final long keyNum : recNumsDeletes) {
            doTransactionDeleteSingle(keyNum, transactionalDB, wrapper, transaction);
          }
        } else {
          for (final long keyNum : recNumsDeletes) {
            doTransactionDeleteOne(keyNum, transactionalDB, wrapper, transaction);
          }
        }
      }
      // Zone deletes are independent of the DNA's delete count and may happen in any transaction,
      // including ones with no other deletes.
      if (useDeleteZonesFreq > 0) {
        final long recNum = hashOf(nextKeynum());
        // recNum is already the hashed key number and is hashed again for this test. A frequency
        // of 1 makes every transaction issue a zone delete; 0 disables zone deletes entirely (see
        // the check above).
        if (0 == hashOf(recNum) % useDeleteZonesFreq) {
          doTransactionDeleteZone(recNum, transactionalDB, wrapper, transaction);
        }
      }
      //
      // (3) Write: if not previously generated for Overlap-Delete use-case, then do so
      //
      if (dna.getWrites() > 0) {
        // recNumsInserts is already set only when the overlap branch above ran.
        if (recNumsInserts == null) {
          recNumsInserts = getKeynums(dna.getWrites());
        }
        for (final long keyNum : recNumsInserts) {
          doTransactionInsert(keyNum, transactionalDB, wrapper, transaction);
        }
      }
      //
      // (4) Transaction Complete!
      //
      commitTransaction(transactionalDB, transaction);
      // A transaction is logged with its duration only when it was chosen for tracing.
      if (tid != null) {
        final Duration duration = Duration.between(start, Instant.now());
        LOGGER.debug(describeTransaction(duration, tid, dna));
      }
    } catch (final Exception e) {
      final Duration duration = Duration.between(start, Instant.now());
      LOGGER.error("doTransaction Failed; " + describeTransaction(duration, tid, dna), e);
      logFailure(transactionalDB);
      // Failure still counts as a completed operation; the rollback measurement records it.
      return true;
    } finally {
      // Closing here runs on both the success and the failure path.
      if (transaction != null) {
        transaction.close();
      }
    }
    return true;
  }

  String enableTransactionTrace(final Transaction transaction) {
    // Zero or a negative count turns tracing off, and no per-thread counter is touched.
    if (ckTransactionTraceCount <= 0) {
      return null;
    }
    String tid = null;
    final long count = threadTransactionCount.get();
    // The per-thread count starts at 0, so the first transaction of each thread is traced. With a
    // trace count of 3, invocations 0, 3, 6, ... are traced.
    if (count % ckTransactionTraceCount == 0) {
      tid = enableTransactionTraceOptions(transaction, this.transactionPrefix);
    }
    // The counter advances on every call, traced or not, so the spacing holds per thread.
    threadTransactionCount.set(count + 1);
    return tid;
  }

  /**
   * Enables transaction tracing for the transaction.
   * @param tr the transaction.
   */
  @VisibleForTesting
  String enableTransactionTraceOptions(final Transaction tr, final String prefix) {
    // Host, thread id and nanoTime keep identifiers distinct across machines and threads.
    final String tid = String.format("%s-%s-%s-%s", prefix, hostname, Thread.currentThread().getId(), System.nanoTime());
    // The identifier is cut to its first 99 characters when it is 100 or longer; the full tid is
    // still returned and logged.
    tr.options().setDebugTransactionIdentifier(tid.length() >= 100 ? tid.substring(0, 99) : tid);
    tr.options().setLogTransaction();
    tr.options().setServerRequestTracing();
    return tid;
  }

  static String describeTransaction(final Duration duration, String tid, final TransactionDNA dna) {
    return new StringBuilder().append("tid=").append(tid == null ? "UNDEFINED" : tid).append(", duration=")
      .append(duration).append(", read=").append(dna.getReads()).append(", write=").append(dna.getWrites())
      .append(", delete=").append(dna.getDeletes()).toString();
  }

  public void doTransactionInsert(final long recNum, final TransactionalDB db, final DBWrapper wrapper, Transaction tr) {
    final HashMap<String, ByteIterator> values = buildValues(recNum);
    wrapper.dbAction(() -> db.insert(tr, recNum, values), db.getClass().getSimpleName() + "#insert", "INSERT");
  }

  @Override
  public boolean mayInsertChunk() {
    return true;
  }

  @Override
  public boolean doInsertChunk(DB db, Object threadstate, long count) throws WorkloadException {
    final DBWrapper wrapper = (DBWrapper) db;
    final TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    // A non-positive count, including one that turns negative when cast to int, falls back to a
    // chunk of 200.
    final int c = ((int) count > 0) ? (int) count : 200;
    long[] recNums = new long[c];
    for (int i = 0; i < c; i++) {
      int keynum = keysequence.nextValue().intValue();
      recNums[i] = hashOf(keynum);
    }
    //
    // Write all
    //
    for (int i = 0; i < Math.max(insertionRetryLimit, 1); i++) {
      try (final Transaction transaction = beginTransaction(transactionalDB)) {
        for (long recNum : recNums) {
          final HashMap<String, ByteIterator> values = buildValues(recNum);
          Status status = wrapper.dbAction(
            () -> transactionalDB.insert(transaction, recNum, values),
            db.getClass().getSimpleName() + "#insert", "INSERT");
          // A failed insert is thrown so the catch below sleeps and retries the whole chunk in a
          // fresh transaction.
          if (null == status || !status.isOk()) {
            String msg = (status == null) ? "null status" : status.toString();
            LOGGER.warn("insertion failed: {} {}", recNum, msg);
            throw new WorkloadException(msg);
          }
        }
        // The whole chunk is committed as one transaction, so it lands entirely or not at all
        // before a retry.
        commitTransaction(transactionalDB, transaction);
        // Done.
        return true;
      } catch (Exception ex) {
        LOGGER.warn("Retrying insertion, retry count: {}", i, ex);
        insertRetrySleep();
      }
    }
    LOGGER.warn("Error inserting, not retrying any more. Insertion Retry Limit: {}", insertionRetryLimit);
    return false;
  }


  /**
   * Copy of {@link CoreWorkload#doInsert(DB, Object)} with extra exception handling.
   */
  @Override
  public boolean doInsert(final DB db, final Object threadstate) {
    final int keynum = keysequence.nextValue().intValue();
    final long recNum = hashOf(keynum);
    final DBWrapper wrapper = (DBWrapper) db;
    final TransactionalDB transactionalDB = (TransactionalDB) wrapper.getUnderlyingDatabase();
    final HashMap<String, ByteIterator> values = buildValues(recNum);
    // The key and values are fixed before the loop, so every retry writes the same record.
    for (int i = 0; i < Math.max(insertionRetryLimit, 1); i++) {
      try (Transaction transaction = transactionalDB.newTransaction()) {
        Status status = wrapper.dbAction(() -> transactionalDB.insert(transaction, recNum, values),
          db.getClass().getSimpleName() + "#insert", "INSERT");
        // The commit happens before the status is checked; a non-OK status without an exception
        // loops to another attempt.
        transactionalDB.commitTransaction(transaction);
        if (null != status && status.isOk()) {
          return true;
        }
      } catch (Exception ex) {
        // It is good strategy to retry as the insert can fail because of node
        // failure. The insertion does not happen if the Client library reports
        // error. Also once data is inserted then it is never updated.
        LOGGER.warn("Retrying insertion, retry count: {}", i, ex);
        insertRetrySleep();
      }
    }
    LOGGER.warn("Error inserting, not retrying any more. Insertion Retry Limit: {}", insertionRetryLimit);
    return false;
  }

  /**
   * Sleep for a random interval less than insertionRetryInterval s.  This is to
   * distribute load and to avoid 'thundering herd' behavior in the event of
   * increased latency when there is contention in FDB.
   */
  private void insertRetrySleep() {
    // The sleep is randomized to 80–120% of the interval. For example, an interval of 2 s gives
    // 1600–2400 ms.
    int sleepTime = (int) (1000 * insertionRetryInterval * (0.8 + (0.4 * Math.random())));
    try {
      Thread.sleep(sleepTime);
    } catch (InterruptedException ignore) {
      LOGGER.warn("sleep interrupted. Sleeptime: {}", sleepTime);
    }
  }

  public void doTransactionDeleteOne(final long recNum, final TransactionalDB db, final DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteRange(tr, recNum, 1), db.getClass().getSimpleName() + "#delete", "DELETE");
  }

  public void doTransactionDeleteSingle(final long recNum, final TransactionalDB db, final DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteSingle(tr, recNum), db.getClass().getSimpleName() + "#delete", "DELETE");
  }

  /**
   * This mimics a typical size-of-zone delete, using a fixed range size.
   */
  public void doTransactionDeleteZone(final long recNum, final TransactionalDB db, final DBWrapper wrapper, Transaction tr) {
    wrapper.dbAction(() -> db.deleteRange(tr, recNum, 953994334254L), db.getClass().getSimpleName() + "#delete_zone", "DELETE_ZONE");
  }

  /**
   * Hashes the key number unless {@code orderedinserts} is set, as CoreWorkload does when building key names.
   */
  private long hashOf(final long val) {
    return orderedinserts ? val : Utils.hash(val);
  }

  private String buildFieldValue(final long recNum, final String fieldKey, int size) {
    // The size is raised to at least the key length plus 30, so the prefix fits. For example,
    // "field0" (6 characters) gives at least 36.
    size = Math.max(size, fieldKey.length() + 30);
    final StringBuilder sb = new StringBuilder(size);
    // The prefix encodes recNum, field name and size, which verification re-derives.
    sb.append(recNum).append(':').append(fieldKey).append(':').append(size).append(':');
    if (sb.length() < size) {
      // The filler depends only on recNum and field name, so the same inputs always rebuild the
      // same string.
      long code = recNum + fieldKey.hashCode();
      while (sb.length() < size) {
        sb.append(':').append(code);
        code = Utils.hash(code);
      }
      // The last appended chunk may overshoot, so the value is cut to exactly size characters.
      sb.setLength(size);
    }
    return sb.toString();
  }

  private boolean verifyFieldValue(final String value, final long recNum, final String fieldKey, final int size) {
    // Verification rebuilds the expected value at the stored value's own length, so any length
    // written by buildValues can be checked.
    return value.startsWith(buildFieldValue(recNum, fieldKey, size));
  }

  private void verifyRow(final long recNum, final Map<String, ByteIterator> cells) {
    Status verifyStatus = Status.OK;
    long startTime = System.nanoTime();
    // A missing or empty row counts as an error, not as a mismatch.
    if (cells != null && !cells.isEmpty()) {
      for (final Map.Entry<String, ByteIterator> entry : cells.entrySet()) {
        final String fieldValue = entry.getValue().toString();
        // The stored length stands in for the size originally used when the value was built.
        if (!verifyFieldValue(fieldValue, recNum, entry.getKey(), fieldValue.length())) {
          verifyStatus = Status.UNEXPECTED_STATE;
          break;
        }
      }
    } else {
      // This assumes that null data is never valid
      verifyStatus = Status.ERROR;
    }
    long endTime = System.nanoTime();
    measurements.measure("VERIFY", (int) (endTime - startTime) / 1000);
    measurements.reportStatus("VERIFY", verifyStatus);
  }

  /**
   * Defines which fields are to be read, mirroring the read logic of {@link CoreWorkload}.
   */
  private Set<String> getFields() {
    final Set<String> fields;
    if (!readallfields) {
      // read a random field
      final String fieldname = fieldnames.get(fieldchooser.nextValue().intValue());

      fields = new HashSet<String>(1);
      fields.add(fieldname);
    } else if (dataintegrity || readallfieldsbyname) {
      // pass the full field list if dataintegrity is on for verification
      fields = new HashSet<String>(fieldnames);
    } else {
      // Null asks the database to return all fields without naming them.
      fields = null; // read all fields
    }
    return fields;
  }

  /**
   * Build the Map of fields.
   *
   * @param recNum
   *          the unique number to base the field
   * @return a mapping of field names to generated values
   */
  protected HashMap<String, ByteIterator> buildValues(final long recNum) {
    final HashMap<String, ByteIterator> values = new HashMap<String, ByteIterator>();
    // Without a size histogram, each field gets its own size from the core field length generator.
    if (ckvaluesize == null) {
      for (final String fieldkey : fieldnames) {
        final int size = fieldlengthgenerator.nextValue().intValue();
        values.put(fieldkey, new StringByteIterator(buildFieldValue(recNum, fieldkey, size)));
      }
    } else {
      // With a histogram, one size is sampled per record and shared by all its fields.
      int size = ckvaluesize.get();
      LOGGER.trace("ck size histogram: {}", size);
      // The sampled size is split evenly across the fields.
      if (fieldcount > 1) {
        // For example, a sampled 1000 with 10 fields gives 100 per field; buildFieldValue may
        // still raise each field to its minimum.
        size /= (int) fieldcount;
      }
      for (final String fieldKey : fieldnames) {
        values.put(fieldKey, new StringByteIterator(buildFieldValue(recNum, fieldKey, size)));
      }
    }
    return values;
  }


  /**
   * @param histogramFile file with lines of reads,writes,deletes,frequency
   * @param minFreq data points with frequency lower than this will be ignored
   * @throws WorkloadException if the file cannot be read or yields no entries
   */
  protected void loadCKHistogram(File histogramFile,
                                 final int minFreq) throws WorkloadException {
    LOGGER.info("loadCKHistogram: file={} minFreq={}", histogramFile, minFreq);

    try (BufferedReader in = new BufferedReader(new FileReader(histogramFile))) {
      // Only lines with exactly four non-negative integers separated by commas count, after
      // anything from '#' onward and the blanks around the rest are removed. Other lines are
      // skipped silently.
      final Pattern patternReadWriteCountLine = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+)");
      String line;
      while ((line = in.readLine()) != null) {
        int i = line.indexOf('#');
        if (i > -1) {
          line = line.substring(0, i);
        }
        final Matcher m = patternReadWriteCountLine.matcher(line.trim());
        if (m.matches()) {
          final int freq = Integer.parseInt(m.group(4));
          // Entries below minFreq are dropped; with the default of 1 only zero-frequency lines are
          // lost.
          if (freq >= minFreq) {
            final int reads = Integer.parseInt(m.group(1));
            final int writes = Integer.parseInt(m.group(2));
            final int deletes = Integer.parseInt(m.group(3));
            ckhistogram.add(freq, new TransactionDNA(reads, writes, deletes));
          }
        }
      }
    } catch (final IOException ioe) {
      throw new WorkloadException(ioe);
    }

    // The histogram is sorted once, after all entries are added.
    ckhistogram.sort();

    // A file with no usable entries is an error rather than an empty histogram.
    if (ckhistogram.getTotalFreq() <= 0L) {
      throw new WorkloadException("Failed to add entries from " + histogramFile + "; minFreq=" + minFreq);
    }
  }

  /**
   * Sets up the size histogram for {@link #buildValues(long)}, based on a file from the CK corpus.
   *
   * @param histogramFile path to corpus histogram; "ycsb" as a proxy to indicate to leave histogram NOT initialized, deferring
   *                      to ycsb supplied recordsize
   * @throws WorkloadException throws if unable to retrieve file
   */
  protected void loadSizeHistogram(final File histogramFile) throws WorkloadException {
    LOGGER.info("loadSizeHistogram: file={}", histogramFile);
    // The size histogram is only used in CK mode; the path "ycsb" keeps the core record sizes.
    if (!this.useCK || histogramFile.getPath().equals("ycsb")) {
      ckvaluesize = null;
      return;
    }
    ckvaluesize = new CKHistogramGenerator<>(1);

    try (BufferedReader in = new BufferedReader(new FileReader(histogramFile))) {
      // Size and frequency may be separated by any run of non-word characters, such as spaces,
      // tabs or commas.
      final Pattern patternReadWriteCountLine = Pattern.compile("(\\d+)\\W+(\\d+)");
      String line;
      while ((line = in.readLine()) != null) {
        int i = line.indexOf('#');
        if (i > -1) {
          line = line.substring(0, i);
        }
        final Matcher m = patternReadWriteCountLine.matcher(line.trim());
        if (m.matches()) {
          final int size = Integer.parseInt(m.group(1));
          final long freq = Long.parseLong(m.group(2));
          ckvaluesize.add(freq, size);
        }
      }
    } catch (final IOException ioe) {
      throw new WorkloadException(ioe);
    }

    // Unlike the transaction histogram, an empty size histogram is not rejected here.
    ckvaluesize.sort();
  }

  /**
   * DNA of a transaction; containing:
   * <ol>
   *   <li/> Number of Reads
   *   <li/> Number of Writes
   *   <li/> Number of Deletes
   * </ol>
   */
  static class TransactionDNA {
    private final int reads;
    private final int writes;
    private final int deletes;

    TransactionDNA(int reads, int writes, int deletes) {
      this.reads = reads;
      this.writes = writes;
      this.deletes = deletes;
    }

    public int getReads() {
      return reads;
    }

    public int getWrites() {
      return writes;
    }

    public int getDeletes() {
      return deletes;
    }
  }

  @VisibleForTesting
  CKHistogramGenerator getCKHistogram() {
    return ckhistogram;
  }
}
