package site.evlano;

import org.testng.AssertJUnit;
import org.testng.annotations.Test;

/**
 * A collection of tests for the classes under site.ycsb.
 */
public class TestByteIterator {

  /**
   * Verify that RandomByteIterator hasNext(), bytesLeft(), toString() and toArray()
   * function correctly.
   */
  @Test
  public void testRandomByteIterator() {
    int size = 100;
    ByteIterator itor = new RandomByteIterator(size);

    // we should have some bytes left and a valid string
    AssertJUnit.assertTrue(itor.hasNext());
    AssertJUnit.assertEquals(size, itor.bytesLeft());
    // toString() drains the iterator, so bytesLeft() is checked before it; afterwards hasNext() is
    // false and bytesLeft() is zero.
    AssertJUnit.assertEquals(size, itor.toString().getBytes().length);
    // converting to a string consumes the iterator
    AssertJUnit.assertFalse(itor.hasNext());
    AssertJUnit.assertEquals(0L, itor.bytesLeft());

    // try the new converter
    itor = new RandomByteIterator(size);
    // A fresh iterator is needed because the first one is spent; toArray() drains it the same way.
    AssertJUnit.assertEquals(size, itor.toArray().length);
    AssertJUnit.assertFalse(itor.hasNext());
    AssertJUnit.assertEquals(0L, itor.bytesLeft());
  }

}
