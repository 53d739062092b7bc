/*
 * Runs TransactionalWorkload in two ways: through the Client's command line, whose printed report
 * Reports turns into counts, and by direct calls to init, doInsertChunk and doTransaction on a
 * workload bound to a DBWrapper over one shared FoundationDBClient. load() runs before every test.
 * It empties both clusters' data files, loads RECORDS records through the Client on
 * CLIENT_CLUSTER, then opens the shared client on CLUSTER, where each direct test reloads ROWS
 * records with loaded(). Measurements is reset with empty properties before each measured step, so
 * counts from an earlier step never show in a later report.
 */
package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.foundationdb.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.evlano.ByteIterator;
import site.evlano.DBException;
import site.evlano.DBWrapper;
import site.evlano.Status;
import site.evlano.Utils;
import site.evlano.WorkloadException;
import site.evlano.measurements.Measurements;

/** The jobs of TransactionalWorkload, run from the Client or its entry points, on the libfdb_c stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TransactionalWorkloadJobsTest {
  /**
   * The Client runs use this cluster file and the direct calls use CLUSTER, so the two sets of
   * records never meet; each keeps its data in the file named with ".data" appended.
   */
  private static final String CLIENT_CLUSTER = "target/transactional.cluster";
  private static final String CLUSTER = "target/transactional-steps.cluster";
  /**
   * The Client loads RECORDS records, while properties() gives the direct workloads a recordcount
   * of ROWS.
   */
  private static final int RECORDS = 300;
  private static final int ROWS = 50;

  /**
   * The counts of the load run in load(), kept so that the first ordered test can check them after
   * the fact.
   */
  private static Map<String, Long> loadReport;
  /**
   * Shared by every direct test; db wraps client so that its calls are measured, and client is
   * also called unwrapped to read rows back.
   */
  private static FoundationDBClient client;
  private static DBWrapper db;

  /** The Client's arguments for this workload, its database and RECORDS records, and more properties. */
  private static String[] client(String mode, int threads, String... properties) {
    // The mode argument comes first, followed by the fixed options; each extra property below is
    // added as its own "-p" pair after these.
    List<String> args = new ArrayList<>(Arrays.asList(mode, "-threads", String.valueOf(threads),
        "-db", FoundationDBClient.class.getName(), "-p", "workload=" + TransactionalWorkload.class.getName(),
        "-p", "foundationdb.clusterfile=" + CLIENT_CLUSTER, "-p", "recordcount=" + RECORDS));
    for (String property : properties) {
      args.add("-p");
      args.add(property);
    }
    return args.toArray(new String[0]);
  }

  @BeforeAll
  static void load() throws DBException {
    // Deleting the data files makes each run start from an empty store; a file that is absent is
    // simply not deleted.
    new File(CLIENT_CLUSTER + ".data").delete();
    new File(CLUSTER + ".data").delete();
    // Three threads share 300 records, so each thread loads 100 records in chunks of 70 and 30,
    // six commits in all.
    loadReport = Reports.runClient(client("-load", 3, "insertchunksize=70"));
    // Resets the measurements after the Client run, so the wrapper below and the direct tests
    // start with none of the load's counts.
    Measurements.setProperties(new Properties());
    client = new FoundationDBClient();
    db = new DBWrapper(client);
    db.setProperties(properties(CLUSTER));
    db.init();
  }

  @AfterAll
  static void close() throws DBException {
    db.cleanup();
  }

  /**
   * Each property is split at its first "=", so a value may itself contain "="; a property with no
   * "=" fails on pair[1].
   */
  private static Properties properties(String cluster, String... properties) {
    Properties p = new Properties();
    p.setProperty("foundationdb.clusterfile", cluster);
    p.setProperty("recordcount", String.valueOf(ROWS));
    for (String property : properties) {
      String[] pair = property.split("=", 2);
      p.setProperty(pair[0], pair[1]);
    }
    return p;
  }

  /** A workload on CLUSTER whose ROWS records are loaded afresh, with new measurements. */
  private static TransactionalWorkload loaded(String... properties) throws WorkloadException {
    // Reset before init, so the workload starts on fresh measurements.
    Measurements.setProperties(new Properties());
    TransactionalWorkload workload = new TransactionalWorkload();
    workload.init(properties(CLUSTER, properties));
    // Writes all ROWS records in a single chunk with no thread state, overwriting whatever an
    // earlier test deleted or rewrote on CLUSTER.
    assertTrue(workload.doInsertChunk(db, null, ROWS));
    // Reset again, so the counts that transactions() reports hold only the measured transactions
    // and not this load's inserts.
    Measurements.setProperties(new Properties());
    return workload;
  }

  /**
   * Reads the one-key range [recNum, recNum + 1) with every field; the transaction is only read,
   * never committed, and is closed even when the scan throws.
   */
  private static TransactionalDB.AsyncScanResult row(FoundationDBClient on, long recNum) {
    try (Transaction tx = on.newTransaction()) {
      return on.completeAsyncScan(on.beginAsyncScan(tx, recNum, 1), null);
    }
  }

  /** Runs count transactions of the workload; returns what they measured. */
  private static Map<String, Long> transactions(TransactionalWorkload workload, int count) {
    // Each call runs one transaction with no thread state; the returned counts cover everything
    // measured since the last reset.
    for (int i = 0; i < count; i++) {
      workload.doTransaction(db, null);
    }
    return Reports.measured();
  }

  /** The loaded records of CLUSTER that are gone. */
  private static int missingRows() {
    // Checks each keynum from 0 to ROWS - 1 at Utils.hash(keynum), the same record numbers the
    // tests look up after loaded().
    int missing = 0;
    for (int keynum = 0; keynum < ROWS; keynum++) {
      missing += row(client, Utils.hash(keynum)).getStatus() == Status.NOT_FOUND ? 1 : 0;
    }
    return missing;
  }

  @Test
  @Order(1)
  public void testLoadInsertsEveryRecordOneTransactionAChunk() throws DBException {
    // Order(1) runs this test ahead of the Client runs below, which insert into the same cluster.
    assertEquals(RECORDS, loadReport.get("[INSERT] Return=OK"));
    // 100 records a thread, in chunks of 70 and 30.
    assertEquals(6, loadReport.get("[COMMIT_TRANSACTION] Operations"));
    FoundationDBClient loadedDb = new FoundationDBClient();
    loadedDb.setProperties(properties(CLIENT_CLUSTER));
    loadedDb.init();
    try (Transaction tx = loadedDb.newTransaction()) {
      // From record 0, result index 299 is the 300th row and index 300 finds none, so exactly
      // RECORDS rows exist.
      assertEquals(Status.OK, loadedDb.scan(tx, 0, RECORDS - 1, null, new Vector<>()));
      assertEquals(Status.NOT_FOUND, loadedDb.scan(tx, 0, RECORDS, null, new Vector<>()));
    }
    // Samples every 37th keynum (0, 37, … 296), nine rows in all, at their hashed record numbers.
    for (int keynum = 0; keynum < RECORDS; keynum += 37) {
      assertEquals(Status.OK, row(loadedDb, Utils.hash(keynum)).getStatus());
    }
    loadedDb.cleanup();
  }

  @Test
  public void testCkRunScansAndVerifiesLoadedRecords() {
    // Two threads share 20 operations, and each ck transaction begins, scans, verifies, inserts
    // and commits once, so all five counts come out at 20.
    Map<String, Long> report = Reports.runClient(client("-t", 2, "operationcount=20", "ck=true",
        "dataintegrity=true", "ck.transaction.histogram=ck.singleline.transaction.histogram"));
    assertEquals(20, report.get("[BEGIN_TRANSACTION] Operations"));
    assertEquals(20, report.get("[COMMIT_TRANSACTION] Operations"));
    assertEquals(20, report.get("[SCAN] Return=OK"));
    assertEquals(20, report.get("[VERIFY] Return=OK"));
    assertEquals(20, report.get("[INSERT] Return=OK"));
    assertFalse(report.containsKey("[SCAN] Return=NOT_FOUND"));
    assertFalse(report.containsKey("[DELETE] Operations"), "no delete option is set");
  }

  @Test
  public void testNonCkRunReadsAndInsertsInTheTransactionItOpened() {
    // Without ck, each transaction reads and then inserts inside the transaction it opened, and
    // commits it; no commit ends in a rollback.
    Map<String, Long> report = Reports.runClient(client("-t", 1, "operationcount=10",
        "ck.transaction.histogram=ck.singleline.transaction.histogram"));
    assertEquals(10, report.get("[READ] Return=OK"));
    assertEquals(10, report.get("[INSERT] Return=OK"));
    assertEquals(10, report.get("[COMMIT_TRANSACTION] Operations"));
    assertFalse(report.containsKey("[COMMIT_TRANSACTION_ROLLEDBACK] Operations"));
  }

  @Test
  public void testDeletesRemoveTheKeysTheyPick() throws WorkloadException {
    // Ten transactions make 30 deletes, three each; the test only requires that between 1 and 30
    // loaded rows are gone.
    TransactionalWorkload workload = loaded("ck=true", "ck.use_delete=true",
        "ck.transaction.histogram=ck.delete.transaction.histogram");
    assertEquals(30, transactions(workload, 10).get("[DELETE] Return=OK"));
    int missing = missingRows();
    assertTrue(missing > 0 && missing <= 30, missing + " rows missing");

    workload = loaded("ck=true", "ck.use_delete_single=true",
        "ck.transaction.histogram=ck.delete.transaction.histogram");
    assertEquals(30, transactions(workload, 10).get("[DELETE] Return=OK"));
    missing = missingRows();
    assertTrue(missing > 0 && missing <= 30, missing + " rows missing");

    // Overlapping deletes and inserts take the same keys: each deleted record is written again.
    workload = loaded("ck=true", "ck.use_delete_overlap=true",
        "ck.transaction.histogram=ck.singleline.transaction.histogram");
    Map<String, Long> report = transactions(workload, 10);
    assertEquals(10, report.get("[DELETE] Return=OK"));
    assertEquals(10, report.get("[INSERT] Return=OK"));
    assertEquals(0, missingRows());

    // With a minimum frequency of 40, only the 50-frequency row of the small histogram is kept,
    // and every transaction deletes one zone.
    workload = loaded("ck=true", "ck.delete_zones_freq=1", "ck.histogram_min_frequency=40",
        "ck.transaction.histogram=ck.small.transaction.histogram");
    assertEquals(10, transactions(workload, 10).get("[DELETE_ZONE] Return=OK"));
    missing = missingRows();
    assertTrue(missing > 0 && missing <= 10, missing + " rows missing");
  }

  @Test
  public void testRecordSizesComeFromTheSizeHistogramOrTheFieldLength() throws Exception {
    // Without ck.size.histogram, every field0 length must be one of the four sizes checked below.
    loaded("ck=true", "fieldcount=1");
    Set<Integer> histogramSizes = Set.of(100, 500, 1000, 4000);
    for (int keynum = 0; keynum < ROWS; keynum++) {
      Map<String, ByteIterator> cells = row(client, Utils.hash(keynum)).getCells();
      int size = cells.get("field0").toString().length();
      assertTrue(histogramSizes.contains(size), "size " + size);
    }

    // With "ycsb", each of the two fields has exactly fieldlength characters.
    loaded("ck=true", "fieldcount=2", "fieldlength=77", "ck.size.histogram=ycsb");
    for (int keynum = 0; keynum < ROWS; keynum++) {
      Map<String, ByteIterator> cells = row(client, Utils.hash(keynum)).getCells();
      assertEquals(77, cells.get("field0").toString().length());
      assertEquals(77, cells.get("field1").toString().length());
    }

    // A histogram line may be indented and have a comment after it.
    Path sizes = Files.writeString(Path.of("target/commented.size.histogram"), "  300 1  # the only size\n");
    // No load is needed here: buildValues alone shows the single 300-byte size read from the file.
    TransactionalWorkload workload = new TransactionalWorkload();
    workload.init(properties(CLUSTER, "ck=true", "fieldcount=1", "ck.size.histogram=" + sizes));
    assertEquals(300, workload.buildValues(1).get("field0").toString().length());
  }

  @Test
  public void testTracesEveryNthTransactionOfAThread() throws Exception {
    // Runs the trace test of another test class within this class's run.
    new TransactionalWorkloadTest().testEnableTransactionTraceOptions();
  }

  @Test
  public void testInitRefusesWhatCannotRun() throws WorkloadException {
    // A minimum of 51 is above every row of the small histogram, so no row remains and init
    // refuses to run.
    Properties rare = properties(CLUSTER, "ck.transaction.histogram=ck.small.transaction.histogram",
        "ck.histogram_min_frequency=51");
    assertThrows(WorkloadException.class, () -> new TransactionalWorkload().init(rare));

    // Rows rarer than the minimum are dropped: of 50, 30 and 20, only 50 stays, though its line
    // has a comment after it.
    TransactionalWorkload workload = new TransactionalWorkload();
    workload.init(properties(CLUSTER, "ck.transaction.histogram=ck.small.transaction.histogram",
        "ck.histogram_min_frequency=40"));
    assertEquals(50L, workload.getCKHistogram().getTotalFreq());

    // Asking for both kinds of transaction trace at once is rejected with
    // IllegalArgumentException.
    Properties bothTraces = properties(CLUSTER, "ck.transactiontracecount=10",
        "foundationdb.settransactiontrace=true");
    assertThrows(IllegalArgumentException.class, () -> new TransactionalWorkload().init(bothTraces));
  }
}
