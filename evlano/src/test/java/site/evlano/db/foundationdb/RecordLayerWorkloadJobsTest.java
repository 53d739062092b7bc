/*
 * Runs RecordLayerWorkload's load and transaction jobs end to end, either through Client.run via
 * Reports.runClient or by calling workload methods directly, and checks store contents and report
 * counts. Test order matters. The load test runs first and fills the per-user stores that the read
 * tests use. Tests without @Order get JUnit's default middle order. The worker-split test runs
 * last because it deletes the stores of users 0 to 3. Both helpers start from the same base
 * properties, and extra ones override them.
 */
package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.foundationdb.FDBException;
import com.apple.foundationdb.record.IndexScanType;
import com.apple.foundationdb.record.ScanProperties;
import com.apple.foundationdb.record.TupleRange;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabase;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabaseFactory;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordContext;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordStore;
import com.apple.foundationdb.tuple.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import site.evlano.WorkloadException;
import site.evlano.measurements.Measurements;

/**
 * The jobs of RecordLayerWorkload, run from the Client or its entry points, on the libfdb_c
 * stand-in, at API version 710, from which the Record Layer offers remote fetch.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RecordLayerWorkloadJobsTest {
  /** 3 users of 100 records, num_value_3_indexed from 0 to 9. */
  private static final List<String> PROPERTIES = List.of("workload=" + RecordLayerWorkload.class.getName(),
      "foundationdb.apiversion=710", "recordcount=300", "rl.numUsers=3", "rl.recordsPerBucket=10", "rl.rankIndex=true");
  /**
   * The names passed in rl.tests below. A run without rl.tests is expected to report the first
   * six.
   */
  private static final List<String> TESTS =
      List.of("scanRecords", "loadRecords", "indexScan", "indexRecord", "indexRecordPrefetch", "join", "rank", "composite");

  /**
   * Builds the Client arguments: the mode, the thread count and the FoundationDB DB class, then
   * the base properties and the extra ones, each after -p. A later -p for the same name overwrites
   * an earlier one.
   */
  private static String[] client(String mode, int threads, String... properties) {
    List<String> args = new ArrayList<>(Arrays.asList(mode, "-threads", String.valueOf(threads),
        "-db", FoundationDBClient.class.getName()));
    for (String property : PROPERTIES) {
      args.add("-p");
      args.add(property);
    }
    for (String property : properties) {
      args.add("-p");
      args.add(property);
    }
    return args.toArray(new String[0]);
  }

  private static RecordLayerWorkload workload(String... properties) throws WorkloadException {
    Properties p = new Properties();
    for (String property : PROPERTIES) {
      // Splits on every '=' and keeps only the first two pieces, so a value must not contain '='.
      p.setProperty(property.split("=")[0], property.split("=")[1]);
    }
    for (String property : properties) {
      p.setProperty(property.split("=")[0], property.split("=")[1]);
    }
    // Starts a fresh Measurements before the workload is initialised, in the same order Client.run
    // uses.
    Measurements.setProperties(p);
    RecordLayerWorkload workload = new RecordLayerWorkload();
    workload.init(p);
    return workload;
  }

  /**
   * Opens the user's store at its key-space path with the workload's metadata, using uncheckedOpen
   * rather than a checked open.
   */
  private static FDBRecordStore store(RecordLayerWorkload workload, FDBRecordContext context, int user) {
    return FDBRecordStore.newBuilder().setContext(context).setMetaDataProvider(workload.metaData)
        .setKeySpacePath(TestKeySpace.getUserKeySpacePath(user)).uncheckedOpen();
  }

  /**
   * Counts a user's records with a full forward scan, in a context that is closed without
   * committing.
   */
  private static int records(RecordLayerWorkload workload, int user) {
    try (FDBRecordContext context = workload.fdb.openContext()) {
      return store(workload, context, user).scanRecords(null, ScanProperties.FORWARD_SCAN).getCount().join();
    }
  }

  @Test
  @Order(1)
  public void testLoadFillsEachUsersStore() throws Exception {
    Map<String, Long> report = Reports.runClient(client("-load", 2, "rl.recordsPerCommit=40", "rl.stringSize=5"));
    // All 300 inserts are counted. Each user's 100 records take commits of 40, 40 and 20, which is
    // three per user and nine in total.
    assertEquals(300, report.get("[INSERT] Operations"));
    // 100 records a user, committed 40 at a time.
    assertEquals(9, report.get("[COMMIT] Operations"));
    // Any report entry whose name contains -fail makes the test fail.
    assertTrue(report.keySet().stream().noneMatch(name -> name.contains("-fail")), report.toString());

    RecordLayerWorkload workload = workload();
    for (int user = 0; user < 3; user++) {
      assertEquals(100, records(workload, user));
      try (FDBRecordContext context = workload.fdb.openContext()) {
        FDBRecordStore store = store(workload, context, user);
        // num_value_3_indexed runs from 0 to 9 over 100 records, so the value 3 is expected on 10
        // of them.
        assertEquals(10, workload.indexScanNum3Equals(3).apply(store).join());
        // str_value_indexed is "AAAAA" for records 0, 26, 52 and 78.
        assertEquals(4, store.scanIndex(store.getRecordMetaData().getIndex("MySimpleRecord$str_value_indexed"),
            IndexScanType.BY_VALUE, TupleRange.allOf(Tuple.from("AAAAA")), null, ScanProperties.FORWARD_SCAN)
            .getCount().join());
      }
    }
  }

  @Test
  public void testLoadRedoesAChunkWhoseCommitFailsButMayBeRetried() throws Exception {
    RecordLayerWorkload workload = workload("rl.recordsPerCommit=40");
    // An FDBDatabase built on the default factory instance with a null cluster file. Counting the
    // opened contexts lets exactly one commit fail.
    workload.fdb = new FDBDatabase(FDBDatabaseFactory.instance(), null) {
      private int contexts;

      @Override
      public FDBRecordContext openContext() {
        FDBRecordContext context = super.openContext();
        // The commit of the second chunk, records 40 to 79, fails once as a conflict does.
        if (++contexts == 2) {
          context.addCommitCheck(CompletableFuture.failedFuture(new FDBException("not_committed", 1020)));
        }
        return context;
      }
    };
    // Loads user 9, which no other test here loads. All 100 records must exist afterwards, so the
    // chunk whose commit failed has to have been written again.
    workload.populate(9);
    assertEquals(100, records(workload, 9));
  }

  @Test
  public void testEachTestReadsTheRecordsItShould() throws Exception {
    RecordLayerWorkload workload = workload("rl.asyncTimeoutMillis=1000");
    try (FDBRecordContext context = workload.fdb.openContext()) {
      // User 1 was filled by the load test, which the ordering runs first.
      FDBRecordStore store = store(workload, context, 1);
      // scanRecords reads a pipeline's worth of records, 10; the others the 10 records whose
      // num_value_3_indexed is 3.
      assertEquals(10, RecordLayerWorkload.scanRecords(0).apply(store).join());
      assertEquals(10, workload.indexRecordScanNum3Equals(3).apply(store).join());
      assertEquals(10, workload.indexRecordPrefetchScanNum3Equals(3).apply(store).join());
      assertEquals(10, RecordLayerWorkload.scanAndJoinNum3Equals(3).apply(store).join());
      assertEquals(10, RecordLayerWorkload.scanAndRankNum3Equals(3).apply(store).join());
    }

    // The composite test's histogram file is read from the test resources on the classpath.
    String compositeFile = getClass().getClassLoader().getResource("rl.histogram.test").getFile();
    // Two threads share operationcount=6, and the assertions below expect each listed test to
    // report 6 operations.
    Map<String, Long> report = Reports.runClient(client("-t", 2, "operationcount=6", "rl.tests=" + String.join(",", TESTS),
        "rl.compositeTestFilename=" + compositeFile, "rl.asyncTimeoutMillis=1000", "rl.disableReadYourWrites=true",
        "rl.startValue=3"));
    for (String test : TESTS) {
      assertEquals(6, report.get("[" + test + "] Operations"), test);
    }
    assertTrue(report.keySet().stream().noneMatch(name -> name.contains("-fail")), report.toString());
  }

  @Test
  public void testDefaultTestListRuns() {
    // No rl.tests is given, so the default list runs. Only the first six names are checked, which
    // leaves out rank and composite.
    Map<String, Long> report = Reports.runClient(client("-t", 1, "operationcount=2"));
    for (String test : TESTS.subList(0, 6)) {
      assertEquals(2, report.get("[" + test + "] Operations"), test);
    }
    assertTrue(report.keySet().stream().noneMatch(name -> name.contains("-fail")), report.toString());
  }

  @Test
  public void testInitRefusesUnknownOrSelfReferringTests() {
    // bogus is not one of the known test names.
    assertThrows(IllegalArgumentException.class, () -> workload("rl.tests=scanRecords,bogus"));
    // composite may not list itself among its own tests.
    assertThrows(IllegalArgumentException.class, () -> workload("rl.compositeTests=indexScan,1,composite,1"));
    // A list ending in a name with no number after it must also be refused.
    assertThrows(IllegalArgumentException.class, () -> workload("rl.compositeTests=indexScan,1,join"));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  public void testWorkersSplitTheUsers() throws Exception {
    RecordLayerWorkload workload = workload();
    try (FDBRecordContext context = workload.fdb.openContext()) {
      // Removes users 0 to 3 in one commit, so the counts below reflect only this load.
      for (int user = 0; user < 4; user++) {
        FDBRecordStore.deleteStore(context, TestKeySpace.getUserKeySpacePath(user));
      }
      context.commit();
    }
    // Worker 1 of 2 loads users 2 and 3 of 4.
    Reports.runClient(client("-load", 2, "rl.numUsers=4", "recordcount=40", "numworkers=2", "currentworker=1"));
    // Users 0 and 1 belong to worker 0, which did not run, so they stay empty. Users 2 and 3 each
    // get 40 / 4 = 10 records.
    assertEquals(0, records(workload, 0));
    assertEquals(0, records(workload, 1));
    assertEquals(10, records(workload, 2));
    assertEquals(10, records(workload, 3));
  }
}
