/*
 * Runs Record Layer operations on FoundationDB as a benchmark workload. init reads the rl.*
 * properties, maps each test name to a test factory, builds the test list, opens the database and
 * builds the record metadata, in that order. In the load phase, doInsertChunk has threads claim
 * users from a shared static counter and write each user's records in committed batches with
 * retries. In the run phase, each doTransaction runs every listed test once against the store of a
 * user picked by hashing the next key, and runMeasured times each test. A test is a function from
 * an int to a function from a store to a future: it is first bound to params.startValue, then
 * applied to an opened store.
 */
package site.evlano.db.foundationdb;

import com.apple.foundationdb.record.EndpointType;
import com.apple.foundationdb.record.IndexEntry;
import com.apple.foundationdb.record.IndexScanType;
import com.apple.foundationdb.record.PipelineOperation;
import com.apple.foundationdb.record.RecordCursor;
import com.apple.foundationdb.record.RecordMetaData;
import com.apple.foundationdb.record.RecordMetaDataBuilder;
import com.apple.foundationdb.record.ScanProperties;
import com.apple.foundationdb.record.TupleRange;
import com.apple.foundationdb.record.metadata.Index;
import com.apple.foundationdb.record.metadata.IndexRecordFunction;
import com.apple.foundationdb.record.metadata.Key;
import com.apple.foundationdb.record.metadata.expressions.EmptyKeyExpression;
import com.apple.foundationdb.record.provider.foundationdb.APIVersion;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabase;
import com.apple.foundationdb.record.provider.foundationdb.FDBDatabaseFactory;
import com.apple.foundationdb.record.provider.foundationdb.FDBExceptions;
import com.apple.foundationdb.record.provider.foundationdb.FDBIndexedRecord;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordContext;
import com.apple.foundationdb.record.provider.foundationdb.FDBRecordStore;
import com.apple.foundationdb.record.provider.foundationdb.FDBStoreTimer;
import com.apple.foundationdb.record.provider.foundationdb.keyspace.KeySpacePath;
import com.apple.foundationdb.tuple.Tuple;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import site.evlano.DB;
import site.evlano.Utils;
import site.evlano.WorkloadException;
import site.evlano.workloads.CoreWorkload;

public class RecordLayerWorkload extends CoreWorkload {
  private static final Logger LOGGER =
      LogManager.getLogger(RecordLayerWorkload.class);
  public static final int NUM_RETRIES = 10;
  public static final int RETRY_SLEEP_MILLI = 200;
  /**
   * Static, so every instance in the JVM claims users from one counter, and each user goes to a
   * single thread. Each init call replaces it with a new counter.
   */
  private static AtomicInteger nextUserToPopulate;
  protected FDBDatabase fdb;
  protected RecordMetaData metaData;
  private RLParams params;
  /**
   * Follows the order of rl.tests. Each element is a one-entry map from test name to factory,
   * built by Pair.of. A name listed twice runs twice per transaction.
   */
  private final List<Map<String,
      Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>>>
      tests = new ArrayList<>();
  /**
   * Inclusive upper bound of the users this worker populates.
   */
  private int lastUserToPopulate;
  private int recordsPerUser;
  private APIVersion apiVersion;
  private CompositeTests compositeTestProbabilities;
  private Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>>
      testFunctions;

  /**
   * Parameters specific to the record layer.
   */
  static class RLParams {
    private final boolean splitRecords;
    private final int pathCache;
    private final boolean disableReadYourWrites;
    private final int stringSize;
    private final boolean rankIndex;
    private final int startValue;
    private final int recordsPerBucket;
    private final int recordsPerCommit;
    private final int numUsers;
    private final int currentWorker;
    private final int numWorkers;
    private final String compositeTests;
    private final String compositeTestFilename;
    private final int asyncTimeoutMillis;

    RLParams(Properties p) {
      splitRecords = Boolean.parseBoolean(p.getProperty("rl.splitRecords", "false"));
      // Passed to the database factory as its directory cache size.
      pathCache = Integer.parseInt(p.getProperty("rl.pathCache", "0"));
      disableReadYourWrites = Boolean.parseBoolean(p.getProperty("rl.disableReadYourWrites", "false"));
      // 0 leaves the string field unset. Above 100, createMetaData removes the string index.
      stringSize = Integer.parseInt(p.getProperty("rl.stringSize", "0"));
      rankIndex = Boolean.parseBoolean(p.getProperty("rl.rankIndex", "false"));
      // The int given to every test factory: the first primary key for scanRecords and
      // loadRecords, and the num_value_3_indexed value for the index, join and rank tests.
      startValue = Integer.parseInt(p.getProperty("rl.startValue", "0"));
      recordsPerBucket = Integer.parseInt(p.getProperty("rl.recordsPerBucket", "100"));
      recordsPerCommit = Integer.parseInt(p.getProperty("rl.recordsPerCommit", "500"));
      numUsers = Integer.parseInt(p.getProperty("rl.numUsers", "10"));
      // currentworker and numworkers split the users among workers in init.
      currentWorker = Integer.parseInt(p.getProperty("currentworker", "0"));
      numWorkers = Integer.parseInt(p.getProperty("numworkers", "1"));
      compositeTests = p.getProperty("rl.compositeTests", null);
      compositeTestFilename = p.getProperty("rl.compositeTestFilename", null);
      // Only a value above 0 wraps index cursors in a TimeoutCursor. The default of -1 leaves them
      // unwrapped.
      asyncTimeoutMillis = Integer.parseInt(p.getProperty("rl.asyncTimeoutMillis", "-1"));
    }
  }

  @Override
  public void init(Properties p) throws WorkloadException {
    super.init(p);
    params = new RLParams(p);

    // When both properties are set, the inline list wins and the file is not read.
    if (params.compositeTests != null) {
      compositeTestProbabilities = new CompositeTests(params.compositeTests);
    } else if (params.compositeTestFilename != null) {
      compositeTestProbabilities = new CompositeTests(new File(params.compositeTestFilename));
    }

    // Picking "composite" would call compositeTestWrapper again, so it is refused here.
    if (compositeTestProbabilities != null && compositeTestProbabilities.containsTest("composite")) {
      throw new IllegalArgumentException("Composite tests list cannot also contain the composite test itself");
    }

    // Must come before the loop below, because getTest looks names up in testFunctions.
    testFunctions = calcAllTests();
    String rlt = p.getProperty("rl.tests");
    // The default list leaves out "rank" and "composite". Those must be named explicitly, and
    // "rank" needs rl.rankIndex for its index to exist.
    if ((rlt == null) || (rlt.length() == 0)) {
      rlt = "scanRecords,loadRecords,indexScan,indexRecord,indexRecordPrefetch,join";
    }
    LOGGER.warn("(not a real warning) init: tests={}", rlt);
    for (String testName : rlt.split(",")) {
      // An unknown name makes getTest throw IllegalArgumentException, so init fails.
      tests.add(Pair.of(testName, getTest(testName)));
    }

    String version = p.getProperty("foundationdb.apiversion", "630");
    int versionInt = Integer.parseInt(version.trim());
    apiVersion = APIVersion.fromVersionNumber(versionInt);

    // Needs params and apiVersion set first, because it reads the cache size, split setting,
    // string size, rank flag and API version.
    createMetaData();


    // Rounds up so every record fits: recordcount 1005 with 10 users gives 101 per user, so 1010
    // records are written in all.
    recordsPerUser = (int) Math.ceil((double) recordcount / params.numUsers);
    // When there are no more users than workers, each worker populates only the user whose number
    // equals its own worker index.
    if (params.numUsers <= params.numWorkers) {
      nextUserToPopulate = new AtomicInteger(params.currentWorker);
      lastUserToPopulate = params.currentWorker;
    } else {
      // Gives contiguous, disjoint ranges. With 10 users and 3 workers, worker 0 gets 0..2, worker
      // 1 gets 3..5 (10/3=3 to 20/3-1=5), and worker 2 gets 6..9.
      int firstUser = (params.currentWorker * params.numUsers) / params.numWorkers;
      nextUserToPopulate = new AtomicInteger(firstUser);
      lastUserToPopulate =
          Math.min(params.numUsers - 1, ((params.currentWorker + 1) * params.numUsers) / params.numWorkers - 1);
    }
    LOGGER.info("First user: {}, last user: {}", nextUserToPopulate.get(), lastUserToPopulate);
  }

  private Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>>
      calcAllTests() {
    Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> result =
        new HashMap<>();
    // Static methods ignore instance state. The this:: entries read params.asyncTimeoutMillis or
    // compositeTestProbabilities when the test runs.
    result.put("scanRecords", RecordLayerWorkload::scanRecords);
    result.put("loadRecords", RecordLayerWorkload::loadRecords);
    result.put("indexScan", this::indexScanNum3Equals);
    result.put("indexRecord", this::indexRecordScanNum3Equals);
    result.put("indexRecordPrefetch", this::indexRecordPrefetchScanNum3Equals);
    result.put("join", RecordLayerWorkload::scanAndJoinNum3Equals);
    result.put("rank", RecordLayerWorkload::scanAndRankNum3Equals);
    result.put("composite", this::compositeTestWrapper);
    return result;
  }

  private Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> getTest(
      @Nonnull String testName) {
    Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> func =
        testFunctions.get(testName);
    if (func == null) {
      throw new IllegalArgumentException("unknown test: " + testName);
    }
    return func;
  }

  /**
   * Settings go on the shared factory instance before getDatabase. fdb and metaData are then used
   * by both populate and runTest.
   */
  public void createMetaData() {
    FDBDatabaseFactory factory = FDBDatabaseFactory.instance();
    factory.setDirectoryCacheSize(params.pathCache);
    factory.setAPIVersion(apiVersion);
    fdb = factory.getDatabase();
    Descriptors.FileDescriptor fileDescriptor = TestRecords1Proto.getDescriptor();

    RecordMetaDataBuilder metaDataBuilder =
        RecordMetaData.newBuilder().setRecords(fileDescriptor);
    metaDataBuilder.setSplitLongRecords(params.splitRecords);

    if (params.stringSize > 100) {
      metaDataBuilder.removeIndex("MySimpleRecord$str_value_indexed");
    }

    // Swaps the unique-value index for a rank index on the same field. The "rank" test evaluates
    // that index through scanAndRankNum3Equals.
    if (params.rankIndex) {
      metaDataBuilder.removeIndex("MySimpleRecord$num_value_unique");
      metaDataBuilder.addIndex("MySimpleRecord", new Index("num_value_unique_rank",
          Key.Expressions.field("num_value_unique").ungrouped(),
          EmptyKeyExpression.EMPTY, "rank", Collections.emptyMap()));
    }

    metaData = metaDataBuilder.getRecordMetaData();
  }

  @Override
  public boolean doInsert(DB db, Object threadstate) {
    return false;
  }

  @Override
  public boolean mayInsertChunk() {
    return true;
  }

  @Override
  public boolean doInsertChunk(DB db, Object threadstate, long count) {
    // count is ignored. Each call populates whole users until the shared counter passes
    // lastUserToPopulate, so calls after every user is claimed do nothing.
    populateOnce();
    return false;
  }

  private void populateOnce() {
    // getAndIncrement hands each user number to exactly one caller. A user that fails is logged,
    // and the loop moves on to the next user.
    for (int nextUser = nextUserToPopulate.getAndIncrement(); nextUser <= lastUserToPopulate;
         nextUser = nextUserToPopulate.getAndIncrement()) {
      try {
        populate(nextUser);
      } catch (Exception ex) {
        LOGGER.info("Failed to populate user " + nextUser + ": Cause: " + ex.getMessage()
            + ". Continuing");
      }
    }
  }

  /**
   * Writes recordsPerUser records for one user in batches of params.recordsPerCommit, one
   * transaction per batch.
   */
  public void populate(int user) {
    KeySpacePath keyspacePath = TestKeySpace.getUserKeySpacePath(user);
    LOGGER.info("Populating user " + user + " Keyspace: " + keyspacePath.toString());
    int n = 0;
    int retries = 1;
    while (n < recordsPerUser) {
      // A retriable failure of a save or of the commit redoes the batch from its first record.
      final int batchStart = n;
      try (FDBRecordContext context = fdb.openContext()) {
        FDBRecordStore.Builder storeBuilder = FDBRecordStore.newBuilder()
            .setContext(context)
            .setMetaDataProvider(metaData)
            .setKeySpacePath(keyspacePath);
        FDBRecordStore recordStore;
        // Only the first batch deletes and recreates the store. A retried first batch returns n to
        // 0, so it deletes and recreates again.
        if (n == 0) {
          // If we are starting from scratch, clear the current user
          FDBRecordStore.deleteStore(context, keyspacePath);
          recordStore = storeBuilder.create();
        } else {
          recordStore = storeBuilder.open();
        }
        int c = 0;
        while (c < params.recordsPerCommit && n < recordsPerUser) {
          TestRecords1Proto.MySimpleRecord.Builder recBuilder =
              TestRecords1Proto.MySimpleRecord.newBuilder();
          recBuilder.setRecNo(n);
          if (params.stringSize > 0) {
            // The letter cycles through A..Z by record number: n=27 gives 'B' repeated stringSize
            // times.
            recBuilder.setStrValueIndexed(StringUtils.repeat((char) ('A' + (n % 26)), params.stringSize));
          }
          if (params.rankIndex) {
            // This is a unique attribute to be used by the rank index
            recBuilder.setNumValueUnique(n);
          }
          // With 101 records per user and buckets of 100, n=5 gives (5+100)%101=4.
          recBuilder.setNumValue2((n + params.recordsPerBucket) % recordsPerUser);
          // With 1000 per user and buckets of 100, the divisor is 10, so values 0..9 each cover
          // 100 records. If recordsPerUser is below recordsPerBucket, the divisor is 0 and
          // ArithmeticException reaches populateOnce.
          recBuilder.setNumValue3Indexed(n % (recordsPerUser / params.recordsPerBucket));
          // rethrow is true so a failed save ends the batch and reaches the retry handler below.
          runMeasured("INSERT", () -> recordStore.saveRecord(recBuilder.build()), true);
          c++;
          n++;
        }
        runMeasured("COMMIT", context::commit, true);
        // Resetting after each commit makes the retry limit apply per batch, not per user.
        retries = 1;
      } catch (FDBExceptions.FDBStoreRetriableException ex) {
        LOGGER.warn("Retriable exception: " + ex.getMessage() + " Attempts: " + retries);
        // retries starts at 1, so failures 1 to 10 retry and the 11th in a row throws. Exceptions
        // other than FDBStoreRetriableException leave populate at once.
        if (retries++ > NUM_RETRIES) {
          LOGGER.error("Max number of retries exceeded. aborting");
          throw ex;
        }
        n = batchStart;
        try {
          // An interrupted sleep is ignored, and the batch is retried anyway.
          Thread.sleep(RETRY_SLEEP_MILLI);
        } catch (Exception e) {
        }
      }
    }
  }

  @Override
  public boolean doTransaction(DB db, Object threadState) {
    for (Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> test:
        tests) {
      for (Map.Entry<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> e : test
          .entrySet()) {
        runTest(e.getKey(), e.getValue());
      }
    }
    return true;
  }

  protected void runTest(String testName,
                         Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> test) {
    FDBStoreTimer timer = new FDBStoreTimer();
    // For "composite", this call draws the concrete test, before the context opens and outside the
    // timing. Its IllegalStateException would also surface here.
    Function<FDBRecordStore, CompletableFuture<?>> singleTest = test.apply(params.startValue);
    try (FDBRecordContext context = fdb.openContext()) {
      context.setTimer(timer);
      if (params.disableReadYourWrites) {
        context.ensureActive().options().setReadYourWritesDisable();
      }
      int nextKey = keysequence.nextValue().intValue();
      // Spreads transactions over user stores by hashing the next key modulo numUsers.
      int user = (int) (Utils.hash(nextKey) % params.numUsers);
      FDBRecordStore store = FDBRecordStore.newBuilder()
          .setContext(context)
          .setMetaDataProvider(metaData)
          .setKeySpacePath(TestKeySpace.getUserKeySpacePath(user))
          .uncheckedOpen();

      // The timed span includes waiting on the future. rethrow is false, so a failure is recorded
      // under the "-fail" name, and the context closes without a commit.
      runMeasured(testName, () -> {
        try {
          CompletableFuture<?> future = singleTest.apply(store);
          future.get();
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }, false);
    }
  }

  /**
   * Records latency from both the actual start and the intended start. Exceptions are logged and
   * recorded under suffixed names, and rethrown only when rethrow is set.
   */
  private void runMeasured(@Nonnull String measurementName, @Nonnull Runnable func, boolean rethrow) {
    // Latency from the intended start also counts any delay before this call began.
    long ist = measurements.getIntendedStartTimeNs();
    long st = System.nanoTime();
    try {
      func.run();
      long en = System.nanoTime();
      measurements.measure(measurementName, naturalMicro(en - st));
      measurements.measureIntended(measurementName, naturalMicro(en - ist));
    } catch (Exception e) {
      long en = System.nanoTime();
      LOGGER.warn("runMeasured: Caught exception : " + e.getMessage());
      measurements.measure(measurementName + "-fail", naturalMicro(en - st));
      // The actual-start and intended-start failure names take different suffixes: "-fail" and
      // "-f".
      measurements.measureIntended(measurementName + "-f", naturalMicro(en - ist));
      if (rethrow) {
        // A Runnable can throw only unchecked exceptions, so rethrowing the caught Exception needs
        // no throws clause.
        throw e;
      }
    }
  }

  /**
   * Rounds to the nearest microsecond: 1499 ns gives 1 and 1500 ns gives 2. Under 500 ns, negative
   * values included, gives 0.
   */
  private int naturalMicro(long nano) {
    return nano < 500 ? 0 : (int) ((nano + 500) / 1000);
  }

  /**
   * Counts the records whose primary key lies in [start, start + pipelineSize). The pipeline size
   * is the store's KEY_TO_RECORD setting.
   */
  protected static Function<FDBRecordStore, CompletableFuture<?>> scanRecords(int start) {
    return store -> {
      int pipelineSize = store.getPipelineSize(PipelineOperation.KEY_TO_RECORD);
      return store.scanRecords(Tuple.from(start),
          Tuple.from(start + pipelineSize),
          EndpointType.RANGE_INCLUSIVE, EndpointType.RANGE_EXCLUSIVE,
          null, ScanProperties.FORWARD_SCAN).getCount();
    };
  }

  /**
   * Starts pipelineSize loads for keys start, start+1, …, all at once. The returned future
   * completes when all of them finish.
   */
  protected static Function<FDBRecordStore, CompletableFuture<?>> loadRecords(int start) {
    return store -> {
      int pipelineSize = store.getPipelineSize(PipelineOperation.KEY_TO_RECORD);
      CompletableFuture<?>[] futures = new CompletableFuture<?>[pipelineSize];
      for (int i = 0; i < pipelineSize; i++) {
        futures[i] = store.loadRecordAsync(Tuple.from(start + i));
      }
      return CompletableFuture.allOf(futures);
    };
  }

  /**
   * Counts the index entries whose num_value_3_indexed value is num3. The range covers every key
   * with that one-element prefix.
   */
  protected Function<FDBRecordStore, CompletableFuture<?>> indexScanNum3Equals(int num3) {
    return store -> {
      int timeout = params.asyncTimeoutMillis;
      RecordCursor<IndexEntry> cursor =
          store.scanIndex(store.getRecordMetaData().getIndex("MySimpleRecord$num_value_3_indexed"),
              IndexScanType.BY_VALUE, TupleRange.allOf(Tuple.from(num3)), null,
              ScanProperties.FORWARD_SCAN);
      // Each cursor step then blocks for at most timeout milliseconds.
      if (timeout > 0) {
        cursor = new TimeoutCursor<>(cursor, timeout);
      }
      return cursor.getCount();
    };
  }

  /**
   * Like the index scan, but also loads each matching record.
   */
  protected Function<FDBRecordStore, CompletableFuture<?>> indexRecordScanNum3Equals(int num3) {
    return store -> {
      int timeout = params.asyncTimeoutMillis;
      RecordCursor<FDBIndexedRecord<Message>> cursor =
          store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3);
      if (timeout > 0) {
        cursor = new TimeoutCursor<>(cursor, timeout);
      }
      return cursor.getCount();
    };
  }

  /**
   * Same equality scan, but through the store's remote-fetch index scan.
   */
  protected Function<FDBRecordStore, CompletableFuture<?>> indexRecordPrefetchScanNum3Equals(
      int num3) {
    return store -> {
      int timeout = params.asyncTimeoutMillis;
      RecordCursor<FDBIndexedRecord<Message>> cursor =
          store.scanIndexRemoteFetchRecordsEqual("MySimpleRecord$num_value_3_indexed", num3);
      if (timeout > 0) {
        cursor = new TimeoutCursor<>(cursor, timeout);
      }
      return cursor.getCount();
    };
  }

  /**
   * For each matching record, loads the record whose primary key equals that record's
   * num_value_3_indexed value, with up to the pipeline size of loads in flight, then counts the
   * results.
   */
  protected static Function<FDBRecordStore, CompletableFuture<?>> scanAndJoinNum3Equals(int num3) {
    return store ->
        store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3).mapPipelined(r -> {
          TestRecords1Proto.MySimpleRecord.Builder recBuilder =
              TestRecords1Proto.MySimpleRecord.newBuilder();
          recBuilder.mergeFrom(r.getRecord());
          return store.loadRecordAsync(Tuple.from(recBuilder.getNumValue3Indexed()));
        }, store.getPipelineSize(PipelineOperation.KEY_TO_RECORD)).getCount();
  }

  /**
   * The rank function is built once per factory call and evaluated for each matching record. It
   * needs the num_value_unique_rank index that rl.rankIndex adds.
   */
  protected static Function<FDBRecordStore, CompletableFuture<?>> scanAndRankNum3Equals(int num3) {
    IndexRecordFunction<Long> rank =
        new IndexRecordFunction<>("rank",
            Key.Expressions.field("num_value_unique").ungrouped(), "num_value_unique_rank");
    return store ->
        store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3).mapPipelined(r ->
            store.evaluateRecordFunction(rank, r.getStoredRecord()),
            store.getPipelineSize(PipelineOperation.KEY_TO_RECORD)).getCount();
  }

  protected Function<FDBRecordStore, CompletableFuture<?>> compositeTestWrapper(int num3) {
    if (compositeTestProbabilities == null) {
      throw new IllegalStateException("Attempt to run a composite tests without defining test "
              + "probabilities");
    }
    // Draws a new name on each call. A listed name that is not in testFunctions throws from
    // getTest only when it is drawn.
    return getTest(compositeTestProbabilities.getNextTest()).apply(num3);
  }

  /**
   * Of returns an immutable one-entry map, which serves as a name-to-test pair in the tests list.
   */
  static class Pair {
    public static <T, U> Map<T, U> of(T first, U second) {
      return Collections.singletonMap(first, second);
    }
  }
}
