/*
 * Opens one client on an empty cluster, wrapped in a DBWrapper, and checks its key order, its
 * range bounds and its String-key path. The tests share the store, so each one works on record
 * numbers of its own (10–30, 40–42, 7–9) and can run in any order. insertRows writes through the
 * wrapper in one committed transaction, while scan does an async scan in a transaction that closes
 * without a commit.
 */
package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.foundationdb.Transaction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.evlano.ByteIterator;
import site.evlano.DBException;
import site.evlano.DBWrapper;
import site.evlano.Status;
import site.evlano.StringByteIterator;
import site.evlano.measurements.Measurements;

/** FoundationDBClient as the workloads call it, through a DBWrapper, on the libfdb_c stand-in. */
public class FoundationDBClientTest {
  private static FoundationDBClient client;
  private static DBWrapper db;

  @BeforeAll
  static void open() throws DBException {
    // Removes rows left by earlier runs, so rows 8 and 9 start out absent.
    new File("target/client-test.cluster.data").delete();
    // Measurements is set up before the DBWrapper starts measuring calls.
    Measurements.setProperties(new Properties());
    Properties p = new Properties();
    p.setProperty("foundationdb.clusterfile", "target/client-test.cluster");
    client = new FoundationDBClient();
    db = new DBWrapper(client);
    db.setProperties(p);
    db.init();
  }

  @AfterAll
  static void close() throws DBException {
    db.cleanup();
  }

  private static void insertRows(long... recNums) {
    Transaction tx = client.newTransaction();
    for (long recNum : recNums) {
      Map<String, ByteIterator> values = Map.of("field0", new StringByteIterator("value" + recNum));
      // Each insert is measured by the wrapper as one INSERT.
      db.dbAction(() -> client.insert(tx, recNum, values), "FoundationDBClient#insert", "INSERT");
    }
    client.commitAndCloseTransaction(tx);
  }

  private static TransactionalDB.AsyncScanResult scan(long startKey, long count, Set<String> fields) {
    try (Transaction tx = client.newTransaction()) {
      return client.completeAsyncScan(client.beginAsyncScan(tx, startKey, count), fields);
    }
  }

  @Test
  public void testCommittedRowsAreFoundByAsyncScan() {
    insertRows(10, 20, 30);

    // The range [15, 25) holds only row 20.
    TransactionalDB.AsyncScanResult found = scan(15, 10, null);
    assertEquals(Status.OK, found.getStatus());
    assertEquals(20, found.getRecNum());
    assertEquals("value20", found.getCells().get("field0").toString());
    // The range is [startKey, startKey + count): 21 to 29 holds no row, 30 is outside it.
    assertEquals(Status.NOT_FOUND, scan(21, 9, null).getStatus());
    assertEquals(30, scan(21, 10, null).getRecNum());
    // Only the requested fields come back.
    assertTrue(scan(10, 1, Set.of("field1")).getCells().isEmpty());
  }

  @Test
  public void testDeleteRangeOfOneRemovesExactlyThatRow() {
    insertRows(40, 41, 42);
    Transaction tx = client.newTransaction();
    client.deleteRange(tx, 41, 1);
    client.commitAndCloseTransaction(tx);

    assertEquals(Status.OK, scan(40, 1, null).getStatus());
    assertEquals(Status.NOT_FOUND, scan(41, 1, null).getStatus());
    // The range [41, 43) now starts at row 42.
    assertEquals(42, scan(41, 2, null).getRecNum());
  }

  @Test
  public void testStringKeysReachTheRowsOfRecordNumbers() {
    insertRows(7);
    Map<String, ByteIterator> result = new HashMap<>();
    // "user7" is parsed to record 7, the row insertRows wrote.
    assertEquals(Status.OK, db.read("usertable", "user7", null, result));
    assertEquals("value7", result.get("field0").toString());
    assertEquals(Status.NOT_FOUND, db.read("usertable", "user8", null, new HashMap<>()));

    // Inside the transaction that newTransaction() opened, until it is rolled back.
    client.newTransaction();
    db.insert("usertable", "user9", Map.of("field0", new StringByteIterator("nine")));
    assertEquals(Status.OK, db.read("usertable", "user9", null, new HashMap<>()));
    client.rollbackTransaction();
    assertEquals(Status.NOT_FOUND, db.read("usertable", "user9", null, new HashMap<>()));
  }
}
