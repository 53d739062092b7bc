/*
 * Unit tests for TransactionalWorkload that need no full benchmark run. They load transaction
 * histograms from test resources, format a transaction description, and check that transaction
 * tracing follows the configured trace count and prefix.
 */
package site.evlano.db.foundationdb;

import com.apple.foundationdb.Transaction;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import site.evlano.DBException;
import site.evlano.WorkloadException;
import site.evlano.measurements.Measurements;

public class TransactionalWorkloadTest {

    @Test
    public void testReadHistogram() throws WorkloadException {
        Measurements.setProperties(new Properties());
        TransactionalWorkload transactionalWorkload = new TransactionalWorkload();
        ClassLoader classLoader = getClass().getClassLoader();
        String[] filenames = new String[] {
                "ck.singleline.transaction.histogram",
                "ck.small.transaction.histogram",
                "ck.splunkgenerated.transaction.histogram" };
        // The same workload instance loads each histogram in turn, so each file is checked by
        // reloading into existing state rather than into a fresh workload.
        for (int i = 0; i < filenames.length; i++) {
            // getResource returns null for a missing resource, so a missing file fails here with a
            // NullPointerException rather than in the loader.
            File histogram = new File(classLoader.getResource(filenames[i]).getFile());
            testReadHistogram(transactionalWorkload, histogram);
        }
    }

    private void testReadHistogram(TransactionalWorkload transactionalWorkload, File histogram) throws WorkloadException {
        // The default minimum frequency is kept as a String constant and parsed here, so this test
        // follows whatever default the workload uses.
        transactionalWorkload.loadCKHistogram(histogram, Integer.parseInt(TransactionalWorkload.TRANSACTION_HISTOGRAM_MIN_FREQUENCY_DEFAULT));
        Assertions.assertNotNull(transactionalWorkload.getCKHistogram().get());
    }

    @Test
    public void testDescribeTransaction() {
        // Test a simple setup with nothing interesting in it.
        String transaction = TransactionalWorkload.describeTransaction(
                Duration.between(Instant.now(), Instant.now()),
                "TID",
                new TransactionalWorkload.TransactionDNA(1, 2, 3));
        Assertions.assertTrue(transaction.contains("tid=TID"));
        Assertions.assertTrue(transaction.contains("duration=PT"));

        System.out.println(transaction);
    }

    public void testEnableTransactionTraceOptions() throws WorkloadException, DBException {
        Measurements.setProperties(new Properties());
        TransactionalWorkload transactionalWorkload = new TransactionalWorkload();
        Properties properties = new Properties();
        // Both histogram properties point to the same single-line resource, which is enough for
        // init to load them.
        properties.setProperty(TransactionalWorkload.TRANSACTION_HISTOGRAM_FILE_PROPERTY, "ck.singleline.transaction.histogram");
        properties.setProperty(TransactionalWorkload.VALUE_SIZE_HISTOGRAM_FILE_PROPERTY, "ck.singleline.transaction.histogram");
        // With a trace count of 2, the three transactions below are expected to be traced,
        // untraced and traced in that order.
        properties.setProperty(TransactionalWorkload.CK_TRANSACTION_TRACE_COUNT, "2");
        String prefix = "unittesting";
        properties.setProperty(TransactionalWorkload.CK_TRANSACTION_TRACE_PREFIX, prefix);

        // init must run before beginTransaction so that the trace count and prefix are in place.
        transactionalWorkload.init(properties);
        TransactionalDB tdb = new FoundationDBClient();
        tdb.init();
        try (Transaction t = transactionalWorkload.beginTransaction(tdb)) {
            String tid = transactionalWorkload.enableTransactionTrace(t);
            // Should have transaction tracing turned on and logging to the requested prefix.
            Assertions.assertTrue(tid.startsWith(prefix), tid);
        }

        try (Transaction t = transactionalWorkload.beginTransaction(tdb)) {
            // Should have transaction tracing turned off for this transaction.
            Assertions.assertNull(transactionalWorkload.enableTransactionTrace(t));
        }

        try (Transaction t = transactionalWorkload.beginTransaction(tdb)) {
            // Should have transaction tracing turned on for this transaction.
            Assertions.assertNotNull(transactionalWorkload.enableTransactionTrace(t));
        }
    }
}
