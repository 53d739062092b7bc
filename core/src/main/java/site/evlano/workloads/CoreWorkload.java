package site.evlano.workloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import site.evlano.ByteIterator;
import site.evlano.DB;
import site.evlano.RandomByteIterator;
import site.evlano.Status;
import site.evlano.Utils;
import site.evlano.WorkloadException;
import site.evlano.generator.NumberGenerator;
import site.evlano.measurements.Measurements;

/**
 * The base of the workloads: records numbered from 0 to recordcount - 1, each with fieldcount
 * fields, written by key names built from their numbers. The Client calls {@link #init} once,
 * {@link #initThread} for each thread, then the insert or the transaction methods.
 */
public abstract class CoreWorkload {
  public static final String FIELD_NAME_PREFIX = "fieldnameprefix";
  public static final String FIELD_NAME_PREFIX_DEFAULT = "field";

  protected long recordcount;
  protected long fieldcount;
  /** Filled by the subclass that names the fields. */
  protected final List<String> fieldnames = new ArrayList<>();
  protected NumberGenerator fieldlengthgenerator;
  protected NumberGenerator fieldchooser;
  /** The key numbers to load, counting from 0 across all threads. */
  protected NumberGenerator keysequence;
  protected boolean orderedinserts;
  protected boolean dataintegrity;
  protected boolean readallfields;
  protected boolean readallfieldsbyname;
  protected int insertionRetryLimit;
  /** Seconds. */
  protected int insertionRetryInterval;
  protected Measurements measurements;

  private String table;
  /** The key numbers of the records that transactions insert, after the loaded ones. */
  private AtomicLong transactionInsertKeys;

  public void init(Properties p) throws WorkloadException {
    table = p.getProperty("table", "usertable");
    recordcount = Long.parseLong(p.getProperty("recordcount", "0"));
    fieldcount = Long.parseLong(p.getProperty("fieldcount", "10"));
    final int fieldlength = Integer.parseInt(p.getProperty("fieldlength", "100"));
    // Every field gets the same length.
    fieldlengthgenerator = () -> fieldlength;
    // Draws 0 to fieldcount - 1 and is used to index fieldnames, so single-field reads need at
    // least fieldcount names.
    fieldchooser = () -> ThreadLocalRandom.current().nextLong(fieldcount);
    final AtomicLong keys = new AtomicLong();
    // Shared by all threads: getAndIncrement hands out each key number exactly once.
    keysequence = keys::getAndIncrement;
    // Transaction inserts start at recordcount, after the loaded numbers, so they never reuse
    // them.
    transactionInsertKeys = new AtomicLong(recordcount);
    orderedinserts = Boolean.parseBoolean(p.getProperty("orderedinserts", "false"));
    dataintegrity = Boolean.parseBoolean(p.getProperty("dataintegrity", "false"));
    readallfields = Boolean.parseBoolean(p.getProperty("readallfields", "true"));
    readallfieldsbyname = Boolean.parseBoolean(p.getProperty("readallfieldsbyname", "false"));
    insertionRetryLimit = Integer.parseInt(p.getProperty("insertionretrylimit", "0"));
    insertionRetryInterval = Integer.parseInt(p.getProperty("insertionretryinterval", "3"));
    // The Client replaces the Measurements instance before calling init, so this is the run's own
    // instance.
    measurements = Measurements.getMeasurements();
  }

  /**
   * Prepares a thread's work with its DB.
   *
   * @return the thread's state, handed back to the insert and transaction calls
   */
  public Object initThread(DB db, Properties p, int mythreadid, int threadcount) throws WorkloadException {
    return null;
  }

  /** Inserts one record of the load; false when it failed. */
  public boolean doInsert(DB db, Object threadstate) {
    // Uses isOk, so BATCHED_OK counts as a successful insert.
    return insert(db, keysequence.nextValue().longValue()).isOk();
  }

  /** Whether the load goes through {@link #doInsertChunk}. */
  public boolean mayInsertChunk() {
    return false;
  }

  /** Inserts count records of the load; false when that failed. */
  public boolean doInsertChunk(DB db, Object threadstate, long count) throws WorkloadException {
    // Stops at the first failure. The records already inserted in this chunk stay.
    for (long i = 0; i < count; i++) {
      if (!doInsert(db, threadstate)) {
        return false;
      }
    }
    return true;
  }

  /** Runs one transaction; false stops the thread. */
  public abstract boolean doTransaction(DB db, Object threadstate);

  /** Draws the number of one of the records written so far. */
  public long nextKeynum() {
    // A number reserved by an insert still in progress can be drawn. With recordcount 0 and no
    // inserts yet, the bound is 0 and nextLong throws.
    return ThreadLocalRandom.current().nextLong(transactionInsertKeys.get());
  }

  /** Reads a record written so far. */
  public void doTransactionRead(DB db) {
    final Set<String> fields;
    if (!readallfields) {
      fields = Set.of(fieldnames.get(fieldchooser.nextValue().intValue()));
    } else if (readallfieldsbyname) {
      // All fields are named explicitly instead of passing null.
      fields = new HashSet<>(fieldnames);
    } else {
      // Null asks the DB for all fields.
      fields = null;
    }
    db.read(table, buildKeyName(nextKeynum()), fields, new HashMap<>());
  }

  /** Inserts a new record after those written so far. */
  public void doTransactionInsert(DB db) {
    insert(db, transactionInsertKeys.getAndIncrement());
  }

  private Status insert(DB db, long keynum) {
    final Map<String, ByteIterator> values = new HashMap<>();
    for (String field : fieldnames) {
      // A new iterator for each field, since reading one consumes it.
      values.put(field, new RandomByteIterator(fieldlengthgenerator.nextValue().longValue()));
    }
    return db.insert(table, buildKeyName(keynum), values);
  }

  /** "user" and the record number: the key number, hashed unless orderedinserts is set. */
  private String buildKeyName(long keynum) {
    // With orderedinserts, key 42 gives "user42". Otherwise it gives "user" plus hash(42), so keys
    // are not stored in number order.
    return "user" + (orderedinserts ? keynum : Utils.hash(keynum));
  }
}
