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

/**
 * This class implements a benchmarking workload which stresses several different
 * Record Layer functionality; namely FDBRecordStore#saveRecord,
 * FDBRecordStore#scanRecords, FDBRecordStore#scanIndex, FDBRecordStore#scanIndexRecords,
 * and FDBRecordStore#scanIndexRemoteFetch.
 *
 * To use RecordLayerWorkload, one can define different properties similar to CoreWorkload
 * but has several extra parameters. Here are the additional parameters:
 *
 * recordcount:         This is used to population parameter. The number of total records to generate.
 * rl.compositeTests:   This defines the list of tests to run as a comma separated value. If this
 *                      is not "null", a composite test will be ran. This composite will select
 *                      different individual tests randomly based on the probabilities. For ex:
 *                      indexScan,0.4,indexRecord,0.6 will cause the composite (each new transaction)
 *                      to either perform an index scan with a probability of 40% or else an index
 *                      record scan with probability 60%.
 *                      Individual tests are: indexScan, indexRecord, indexRecordPrefetch, join, rank.
 * rl.compositeTestFilename:   This is the filename for composite test definitions. The file is a
 *                      multi-line. Each line defines a unique test template with the same format
 *                      as rl.compositeTests.
 * rl.tests:            This defines the list of tests to run as a comma separated value. Each of
 *                      the tests defined in the list is ran one after the other in each
 *                      transaction. The available tests are:
 *                          scanRecords, loadRecords, indexScan, indexRecord, indexRecordPrefetch, join, rank, composite
 * rl.numUsers:         The number of users; each user has its own record store.
 * rl.startValue:       The value every test starts from (rec_no or num_value_3_indexed).
 *                      Records are populated with the fields
 *                          rec_no, num_value_2, num_value_3_indexed, num_value_unique.
 *                      num_value_3_indexed = rec_no % (records per user / rl.recordsPerBucket), so
 *                      startValue should be below records per user / rl.recordsPerBucket.
 *                      num_value_2 is always (rec_no + rl.recordsPerBucket) % records per user.
 * rl.stringSize:       The size of str_value_indexed. If this is zero, no fields will be generated.
 *                      If it's larger than 100, the index on this will be removed, so the records
 *                      will be big.
 * rl.rankIndex:        If this is true, num_value_unique will be set and indexed by a rank index
 *                      num_value_unique_rank, replacing the index MySimpleRecord$num_value_unique.
 * rl.pathCache:        The keyspace path cache size
 * rl.disableReadYourWrites: If true, it will set READ_YOUR_WRITES_DISABLE
 * rl.splitRecords:     The value of splitLongRecords
 * rl.asyncTimeoutMillis: Used to implement timeouts of async periods. If set > 0, index cursors
 *                      are wrapped in a TimeoutCursor with a timeout of that many milliseconds.
 */
public class RecordLayerWorkload extends CoreWorkload {
    private static final Logger LOGGER = LogManager.getLogger(RecordLayerWorkload.class);

    public static final int NUM_RETRIES = 10;
    public static final int RETRY_SLEEP_MILLI = 200;

    // These are static because they're shared among all threads
    private static AtomicInteger nextUserToPopulate;

    protected FDBDatabase fdb;
    protected RecordMetaData metaData;

    private RLParams params;
    /**
     * The list of tests to run
     */
    private final List<Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>>> tests
            = new ArrayList<>();
    private int lastUserToPopulate;
    private int recordsPerUser;
    private APIVersion apiVersion;
    private CompositeTests compositeTestProbabilities;

    private Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> testFunctions;

    // Record Layer properties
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
            pathCache = Integer.parseInt(p.getProperty("rl.pathCache", "0"));
            disableReadYourWrites = Boolean.parseBoolean(p.getProperty("rl.disableReadYourWrites", "false"));
            stringSize = Integer.parseInt(p.getProperty("rl.stringSize", "0"));
            rankIndex = Boolean.parseBoolean(p.getProperty("rl.rankIndex", "false"));
            startValue = Integer.parseInt(p.getProperty("rl.startValue", "0"));
            recordsPerBucket = Integer.parseInt(p.getProperty("rl.recordsPerBucket", "100"));
            recordsPerCommit = Integer.parseInt(p.getProperty("rl.recordsPerCommit", "500"));
            numUsers = Integer.parseInt(p.getProperty("rl.numUsers", "10"));
            currentWorker = Integer.parseInt(p.getProperty("currentworker", "0"));
            numWorkers = Integer.parseInt(p.getProperty("numworkers", "1"));
            compositeTests = p.getProperty("rl.compositeTests", null);
            compositeTestFilename = p.getProperty("rl.compositeTestFilename", null);
            asyncTimeoutMillis = Integer.parseInt(p.getProperty("rl.asyncTimeoutMillis", "-1"));
        }
    }

    @Override
    public void init(Properties p) throws WorkloadException {
        super.init(p);

        params = new RLParams(p);

        // Initialize the probabilities of composite workloads
        if (params.compositeTests != null) {
            compositeTestProbabilities = new CompositeTests(params.compositeTests);
        } else if (params.compositeTestFilename != null) {
            compositeTestProbabilities = new CompositeTests(new File(params.compositeTestFilename));
        }
        // A composite entry inside the composite list would make compositeTestWrapper pick itself,
        // so it is rejected at init.
        if ((compositeTestProbabilities != null) &&
                (compositeTestProbabilities.containsTest("composite"))) {
            throw new IllegalArgumentException("Composite tests list cannot also contain the composite test itself");
        }

        // Test functions must be built before rl.tests is parsed, because getTest looks names up
        // in this map.
        this.testFunctions = calcAllTests();

        String rlt = p.getProperty("rl.tests");
        if (rlt == null || rlt.length() == 0) {
            rlt = "scanRecords,loadRecords,indexScan,indexRecord,indexRecordPrefetch,join";
        }

        LOGGER.warn("(not a real warning) init: tests={}", rlt);

        // determines the list of tests to run
        for (String testName : rlt.split(",")) {
            // Each entry is a single name-to-function map, so doTransaction runs the tests in the
            // order listed, and repeated names run repeatedly.
            tests.add(Pair.of(testName, getTest(testName)));
        }

        // sets api version
        String version = p.getProperty("foundationdb.apiversion", "630");
        int versionInt = Integer.parseInt(version.trim());
        this.apiVersion = APIVersion.fromVersionNumber(versionInt);

        // load metadata builder for simple records
        createMetaData();

        /*
        The records are spread over N users and the users are evenly
        distributed among the workers. Each user has the same number of records.
         */
        recordsPerUser = (int) Math.ceil((double) recordcount / params.numUsers);

        // When there are no more users than workers, each worker populates at most the single user
        // whose index equals its worker number; workers numbered at or above numUsers get a user
        // id past the last store.
        if (params.numUsers <= params.numWorkers) {
            nextUserToPopulate = new AtomicInteger(params.currentWorker);
            lastUserToPopulate = params.currentWorker;
        } else {
            // Integer division splits users into contiguous blocks, e.g. 10 users over 3 workers
            // gives worker 0 users 0..2, worker 1 users 3..5 and worker 2 users 6..9.
            int firstUser = params.currentWorker * params.numUsers / params.numWorkers;
            nextUserToPopulate = new AtomicInteger(firstUser);
            // The min keeps the last block inside the user range; the next worker's first user
            // minus one is this worker's last, so blocks never overlap.
            lastUserToPopulate = Math.min(params.numUsers - 1, ((params.currentWorker + 1) * params.numUsers / params.numWorkers) - 1);
        }

        LOGGER.info("First user: {}, last user: {}", nextUserToPopulate.get(), lastUserToPopulate);
    }

    /**
     * This calculates a map of test names to evaluation functions. The returned
     * function will accept a number (generally some kind of offset) and return
     * a function that will actually execute the desired query.
     *
     * @return a map of test names to closures that can be used to evaluate them based on an integer offset (e.g., record number, index value)
     */
    private Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> calcAllTests() {
        Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> result = new HashMap<>();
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

    private Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> getTest(@Nonnull String testName) {
        Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> func = testFunctions.get(testName);
        if (func == null) {
            throw new IllegalArgumentException("unknown test: " + testName);
        }
        return func;
    }

    /**
     * creates metadata and sets Record Layer properties such as pathcache,
     * api version and splitting records
     */
    public void createMetaData() {
        FDBDatabaseFactory factory = FDBDatabaseFactory.instance();

        // The factory is a process-wide singleton, so these settings affect every database it
        // hands out.
        factory.setDirectoryCacheSize(params.pathCache);
        factory.setAPIVersion(this.apiVersion);

        fdb = factory.getDatabase();
        Descriptors.FileDescriptor fileDescriptor = TestRecords1Proto.getDescriptor();

        // build simple record metadata
        RecordMetaDataBuilder metaDataBuilder = RecordMetaData.newBuilder()
                .setRecords(fileDescriptor);

        metaDataBuilder.setSplitLongRecords(params.splitRecords);

        // if string size is over 100, remove the str_value_indexed index as it will be way too big
        if (params.stringSize > 100) {
            metaDataBuilder.removeIndex("MySimpleRecord$str_value_indexed");
        }

        // replace the num_value_unique VALUE index by a RANK index num_value_unique_rank
        if (params.rankIndex) {
            metaDataBuilder.removeIndex("MySimpleRecord$num_value_unique");
            metaDataBuilder.addIndex("MySimpleRecord", new Index("num_value_unique_rank",
                    Key.Expressions.field("num_value_unique").ungrouped(),
                    EmptyKeyExpression.EMPTY,
                    "rank", Collections.emptyMap()));
        }

        metaData = metaDataBuilder.getRecordMetaData();
    }

    /* Single inserts are not supported; the records are loaded per user
     * through doInsertChunk.
     */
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
        // Population is driven entirely by populateOnce, whatever chunk count is requested; the
        // false return reports no chunk inserted through the DB handle.
        populateOnce();
        return false;
    }

    /*
    Each thread will call this. And therefore each thread will populate
    the shard of this run
     */
    /**
     * This will loop over all users to populate, either populating a lone
     * user or catching an exception if population fails.
     */
    private void populateOnce() {
        // getAndIncrement hands each thread a distinct user, so concurrent callers split this
        // worker's users without locking.
        int nextUser = nextUserToPopulate.getAndIncrement();
        while (nextUser <= lastUserToPopulate) {
            try {
                populate(nextUser);
            } catch (Exception ex) {
                LOGGER.info("Failed to populate user " + nextUser + ": Cause: " + ex.getMessage() + ". Continuing");
            }
            nextUser = nextUserToPopulate.getAndIncrement();
        }
    }

    /**
     * Populates a single user with records
     *
     * @param user      the user the records correspond to
     */
    public void populate(int user) {
        KeySpacePath keyspacePath = TestKeySpace.getUserKeySpacePath(user);
        LOGGER.info("Populating user " + user + " Keyspace: " + keyspacePath.toString());

        int n = 0;
        int retries = 1;

        // A failed save or commit ends the chunk; on a retriable failure n goes back to the chunk's
        // first record and the whole chunk, including the store reset when n is zero, is redone
        // in a fresh context.
        while (n < recordsPerUser) {
            final int chunkStart = n;
            try (FDBRecordContext context = fdb.openContext()) {
                FDBRecordStore.Builder storeBuilder = FDBRecordStore.newBuilder()
                        .setContext(context)
                        .setMetaDataProvider(metaData)
                        .setKeySpacePath(keyspacePath);
                FDBRecordStore recordStore;
                // Only the first chunk deletes and recreates the store, so a rerun starts empty;
                // later chunks reopen the store the first chunk committed.
                if (n == 0) {
                    FDBRecordStore.deleteStore(context, keyspacePath);
                    recordStore = storeBuilder.create();
                } else {
                    recordStore = storeBuilder.open();
                }

                // At most recordsPerCommit records share one transaction, keeping each commit
                // within transaction size and time limits.
                int c = 0;
                while (c < params.recordsPerCommit && n < recordsPerUser) {
                    TestRecords1Proto.MySimpleRecord.Builder recBuilder = TestRecords1Proto.MySimpleRecord.newBuilder();

                    recBuilder.setRecNo(n);
                    if (params.stringSize > 0) {
                        recBuilder.setStrValueIndexed(StringUtils.repeat((char) ('A' + (n % 26)), params.stringSize));
                    }
                    if (params.rankIndex) {
                        recBuilder.setNumValueUnique(n);
                    }
                    // num_value_2 is rec_no shifted by one bucket and wrapped, e.g. with 1000
                    // records per user and bucket 100, record 950 gets 50.
                    recBuilder.setNumValue2((n + params.recordsPerBucket) % recordsPerUser);
                    // recordsPerUser must be at least recordsPerBucket, or this divisor is zero
                    // and every insert throws; with 1000 records and buckets of 100, values cycle
                    // 0..9 so each value appears about 100 times.
                    recBuilder.setNumValue3Indexed(n % (recordsPerUser / params.recordsPerBucket));

                    runMeasured("INSERT", () -> recordStore.saveRecord(recBuilder.build()), true);

                    n++;
                    c++;
                }

                runMeasured("COMMIT", context::commit, true);
                // The retry count resets after every successful commit, so the limit applies to
                // consecutive failures of one chunk, not to the whole user.
                retries = 1;
            } catch (FDBExceptions.FDBStoreRetriableException ex) {
                LOGGER.warn("Retriable exception: " + ex.getMessage() + " Attempts: " + retries);
                // The post-increment compares before counting, so a chunk is attempted up to
                // NUM_RETRIES plus one times before the exception propagates.
                if (retries++ > NUM_RETRIES) {
                    LOGGER.error("Max number of retries exceeded. aborting");
                    throw ex;
                }
                n = chunkStart;
                try {
                    Thread.sleep(RETRY_SLEEP_MILLI);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * This runs each of the configured tests, any of which might be composite.
     * Each test picks the user to run against from the key sequence.
     */
    @Override
    public boolean doTransaction(DB db, Object threadState) {
        for (Map<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> test : tests) {
            for (Map.Entry<String, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>>> e : test.entrySet()) {
                runTest(e.getKey(), e.getValue());
            }
        }

        return true;
    }

    /**
     * The context is closed without commit, so tests only read and leave the store unchanged.
     */
    protected void runTest(String testName, Function<Integer, Function<FDBRecordStore, CompletableFuture<?>>> test) {
        FDBStoreTimer timer = new FDBStoreTimer();
        // Every run uses the same start value, so repeated transactions hit the same rec_no range
        // or index value; only the user varies.
        Function<FDBRecordStore, CompletableFuture<?>> singleTest = test.apply(params.startValue);

        // a new context is opened for every test run
        try (FDBRecordContext context = fdb.openContext()) {
            context.setTimer(timer);
            if (params.disableReadYourWrites) {
                context.ensureActive().options().setReadYourWritesDisable();
            }

            // generate user
            int nextKey = keysequence.nextValue().intValue();
            // Hashing spreads sequential keys across users; the modulo keeps the user in
            // 0..numUsers-1 assuming the hash is non-negative.
            int user = (int) (Utils.hash(nextKey) % this.params.numUsers);

            // the user's keyspace path selects its record store
            FDBRecordStore store = FDBRecordStore.newBuilder()
                    .setContext(context).setMetaDataProvider(metaData)
                    .setKeySpacePath(TestKeySpace.getUserKeySpacePath(user))
                    .uncheckedOpen();

            runMeasured(testName, () -> {
                try {
                    CompletableFuture<?> future = singleTest.apply(store);
                    future.get();
                } catch (Exception ex) {
                    // Wrapping in an unchecked exception lets runMeasured record the run under the
                    // failure label instead of the test aborting.
                    throw new RuntimeException(ex);
                }
            }, false);
        }
    }

    /**
     * This is a function which will measure the time as well as the intended time
     * including queue time.
     *
     * It will also keep track of failures as different measurements, and catches
     * their exceptions as we don't actually want to stop, unless asked to rethrow them.
     *
     * @param measurementName used as the prefix of the timer
     * @param func the function to measure.
     * @param rethrow whether a failure is thrown again once measured
     */
    private void runMeasured(@Nonnull String measurementName, @Nonnull Runnable func, boolean rethrow) {
        long ist = measurements.getIntendedStartTimeNs();
        long st = System.nanoTime();
        try {
            func.run();
            long en = System.nanoTime();
            // Latency counts from the actual start, intended latency from the scheduled start, so
            // queueing delay appears only in the second.
            measurements.measure(measurementName, naturalMicro(en - st));
            measurements.measureIntended(measurementName, naturalMicro(en - ist));
        } catch (Exception e) {
            long en = System.nanoTime();
            LOGGER.warn("runMeasured: Caught exception : " + e.getMessage());
            // Failures go to separate series, so the success latencies exclude failed runs.
            measurements.measure(measurementName + "-fail", naturalMicro(en - st));
            measurements.measureIntended(measurementName + "-f", naturalMicro(en - ist));
            if (rethrow) {
                throw e;
            }
        }
    }

    /**
     * Calculates the microseconds from nanoseconds with rounding.
     * We treat under 500 nanos as under 1 microsecond.
     *
     * @param nano input nTs
     * @return microseconds
     */
    private int naturalMicro(long nano) {
        // Rounds to the nearest microsecond, e.g. 1499 ns gives 1 and 1500 ns gives 2; below 500
        // ns the result is 0.
        return nano < 500 ? 0 : (int) ((nano + 500) / 1_000);
    }


    /**
     * Scans the records with rec_no in the range start..start+pipelineSize.
     *
     * @param start rec_no the user needs to run the test against
     * @return The test function to run given the input rec_no
     */
    protected static Function<FDBRecordStore, CompletableFuture<?>> scanRecords(int start) {
        return (store) -> {
            // The range width follows the store's pipeline size, e.g. start 0 with size 10 scans
            // rec_no 0 through 9.
            int pipelineSize = store.getPipelineSize(PipelineOperation.KEY_TO_RECORD);
            return store.scanRecords(
                    Tuple.from(start),
                    Tuple.from(start + pipelineSize),
                    EndpointType.RANGE_INCLUSIVE,
                    EndpointType.RANGE_EXCLUSIVE,
                    null,
                    ScanProperties.FORWARD_SCAN)
                    .getCount();
        };
    }

    /**
     * load the records in the range start..start+pipelineSize
     */
    protected static Function<FDBRecordStore, CompletableFuture<?>> loadRecords(int start) {
        return (store) -> {
            int pipelineSize = store.getPipelineSize(PipelineOperation.KEY_TO_RECORD);
            CompletableFuture<?>[] futures = new CompletableFuture<?>[pipelineSize];
            for (int i = 0; i < pipelineSize; i++) {
                // All loads are issued before any completes, so they run concurrently; missing
                // keys still complete.
                futures[i] = store.loadRecordAsync(Tuple.from(start + i));
            }
            return CompletableFuture.allOf(futures);
        };
    }

    /**
     * scan the num_value_3_indexed index entries equal to num3
     */
    protected Function<FDBRecordStore, CompletableFuture<?>> indexScanNum3Equals(int num3) {
        return (store) -> {
            int timeout = params.asyncTimeoutMillis;
            RecordCursor<IndexEntry> cursor = store.scanIndex(
                    store.getRecordMetaData().getIndex("MySimpleRecord$num_value_3_indexed"),
                    IndexScanType.BY_VALUE,
                    TupleRange.allOf(Tuple.from(num3)),
                    null,
                    ScanProperties.FORWARD_SCAN);
            // A non-positive timeout, including the default -1, leaves the cursor unwrapped.
            if (timeout > 0) {
                cursor = new TimeoutCursor<>(cursor, timeout);
            }
            return cursor.getCount();
        };
    }

    /**
     * query the records with num_value_3_indexed equal to num3 through the index
     */
    protected Function<FDBRecordStore, CompletableFuture<?>> indexRecordScanNum3Equals(int num3) {
        return (store) -> {
            int timeout = params.asyncTimeoutMillis;
            RecordCursor<FDBIndexedRecord<Message>> cursor = store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3);
            if (timeout > 0) {
                cursor = new TimeoutCursor<>(cursor, timeout);
            }
            return cursor.getCount();
        };
    }

    /**
     * query the records with num_value_3_indexed equal to num3 through the index, using remote fetch
     */
    protected Function<FDBRecordStore, CompletableFuture<?>> indexRecordPrefetchScanNum3Equals(int num3) {
        return (store) -> {
            int timeout = params.asyncTimeoutMillis;
            RecordCursor<FDBIndexedRecord<Message>> cursor = store.scanIndexRemoteFetchRecordsEqual("MySimpleRecord$num_value_3_indexed", num3);
            if (timeout > 0) {
                cursor = new TimeoutCursor<>(cursor, timeout);
            }
            return cursor.getCount();
        };
    }

    /**
     * Scan the num_value_3_indexed index, and then for every record found, load the record
     * whose primary key is its num_value_3_indexed
     */
    protected static Function<FDBRecordStore, CompletableFuture<?>> scanAndJoinNum3Equals(int num3) {
        return store -> store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3)
                .mapPipelined(r -> {
                    final TestRecords1Proto.MySimpleRecord.Builder recBuilder = TestRecords1Proto.MySimpleRecord.newBuilder();
                    recBuilder.mergeFrom(r.getRecord());
                    // The second lookup uses num_value_3_indexed as a rec_no, which always exists
                    // while that value stays below records per user.
                    return store.loadRecordAsync(Tuple.from(recBuilder.getNumValue3Indexed()));
                }, store.getPipelineSize(PipelineOperation.KEY_TO_RECORD))
                .getCount();
    }

    /**
     * Scan the num_value_3_indexed index and evaluate the num_value_unique rank of every record found
     */
    protected static Function<FDBRecordStore, CompletableFuture<?>> scanAndRankNum3Equals(int num3) {
        // Requires rl.rankIndex, since the function names the num_value_unique_rank index that is
        // only added then.
        final IndexRecordFunction<Long> rank = new IndexRecordFunction<>("rank",
                Key.Expressions.field("num_value_unique").ungrouped(),
                "num_value_unique_rank");
        return store -> store.scanIndexRecordsEqual("MySimpleRecord$num_value_3_indexed", num3)
                .mapPipelined(r -> store.evaluateRecordFunction(rank, r.getStoredRecord()),
                        store.getPipelineSize(PipelineOperation.KEY_TO_RECORD))
                .getCount();
    }

    /**
     * This will pick one of the composite tests according to their probabilities
     * and return its test function.
     */
    protected Function<FDBRecordStore, CompletableFuture<?>> compositeTestWrapper(int num3) {
        if (compositeTestProbabilities == null) {
            throw new IllegalStateException("Attempt to run a composite tests without defining test probabilities");
        }

        // A new test is drawn on every transaction, so mixes follow the configured probabilities
        // over many runs.
        return getTest(compositeTestProbabilities.getNextTest()).apply(num3);
    }

    static class Pair {
        /**
         * Returns an immutable one-entry map standing for a name and its test function.
         */
        public static <T,U> Map<T,U> of(T first, U second) {
            return Collections.singletonMap(first, second);
        }
    }

}
