/*
 * Checks how this module's workloads parse their input files, namely the CompositeTests weights
 * file and the TransactionalWorkload transaction and size histograms. It also checks that
 * RecordLayerWorkload's load writes a chunk again after that chunk's commit fails with a retryable
 * error. Each test builds its Properties through properties(), which also resets Measurements with
 * them.
 */
package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.foundationdb.FDBException;
import com.apple.foundationdb.record.ScanProperties;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabase;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabaseFactory;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordContext;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import site.evlano.measurements.Measurements;

/** This module's copies of the workloads, as they read their inputs and load, on the libfdb_c stand-in. */
public class WorkloadsTest {
  private static Properties properties(String... properties) {
    Properties p = new Properties();
    for (String property : properties) {
      // Splitting at every "=" keeps only the text between the first and second "=", so a value
      // containing "=" is cut short.
      p.setProperty(property.split("=")[0], property.split("=")[1]);
    }
    Measurements.setProperties(p);
    return p;
  }

  @Test
  public void testCompositeTestsFileTakesIndentedAndCommentedLines(@TempDir Path dir) throws Exception {
    // Covers three kinds of line: a line that is only a comment, a line with a trailing comment,
    // and an indented line.
    Path file = Files.writeString(dir.resolve("composite"), "# test weight\nindexScan 40 # a comment\n  join 60\n");
    CompositeTests tests = new CompositeTests(file.toFile());
    assertTrue(tests.containsTest("indexScan"));
    assertTrue(tests.containsTest("join"));
  }

  @Test
  public void testTransactionalWorkloadHistograms(@TempDir Path dir) throws Exception {
    // Their lines may be indented and have a comment after them.
    Path transactions = Files.writeString(dir.resolve("transactions"), "  1,0,0,5  # reads only\n");
    Path sizes = Files.writeString(dir.resolve("sizes"), "  300 1  # the only size\n");
    TransactionalWorkload workload = new TransactionalWorkload();
    workload.init(properties("ck=true", "fieldcount=1", "ck.transaction.histogram=" + transactions,
        "ck.size.histogram=" + sizes));
    // The single row of the transaction histogram has frequency 5.
    assertEquals(5L, workload.getCKHistogram().getTotalFreq());
    assertEquals(300, workload.buildValues(1).get("field0").toString().length());

    // "ycsb" takes the sizes from the field length.
    workload = new TransactionalWorkload();
    workload.init(properties("ck=true", "fieldcount=1", "fieldlength=77", "ck.size.histogram=ycsb"));
    assertEquals(77, workload.buildValues(1).get("field0").toString().length());
  }

  @Test
  public void testLoadRedoesAChunkWhoseCommitFailsButMayBeRetried() throws Exception {
    RecordLayerWorkload workload = new RecordLayerWorkload();
    // 100 records committed 40 at a time gives three chunks: records 0–39, 40–79 and 80–99.
    workload.init(properties("recordcount=100", "rl.numUsers=1", "rl.recordsPerBucket=10", "rl.recordsPerCommit=40"));
    // Replaces the workload's database with one whose second opened context fails its commit once,
    // with the not_committed error that the FDBException carries.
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
    workload.populate(0);
    try (FDBRecordContext context = workload.fdb.openContext()) {
      FDBRecordStore store = FDBRecordStore.newBuilder().setContext(context).setMetaDataProvider(workload.metaData)
          .setKeySpacePath(TestKeySpace.getUserKeySpacePath(0)).open();
      // All 100 records are present, so the chunk whose commit failed was written again.
      assertEquals(100, store.scanRecords(null, ScanProperties.FORWARD_SCAN).getCount().join());
    }
  }
}
