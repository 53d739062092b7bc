/*
 * Checks that NumericByteIterator holds either a long or a double, reports which one through
 * isFloatingPoint, and refuses both the other getter and next(). It also checks that the value
 * streams out as eight bytes through nextByte, most significant byte first. Each test walks all
 * eight bytes, checking bytesLeft and hasNext after every step, then calls reset to show the
 * stream starts again at the first byte.
 */
package site.evlano;

import org.testng.AssertJUnit;
import org.testng.annotations.Test;

/**
 * A collection of tests for the NumericByteIterator class.
 */
public class TestNumericByteIterator {

  @Test
  public void testLong() throws Exception {
    NumericByteIterator it = new NumericByteIterator(42L);
    AssertJUnit.assertFalse(it.isFloatingPoint());
    AssertJUnit.assertEquals(42L, it.getLong());
    
    // verify we can't get the wrong value
    try {
      // A long-backed iterator must throw IllegalStateException here. The empty catch is the
      // passing path, and reaching fail means nothing was thrown.
      it.getDouble();
      AssertJUnit.fail("Expected IllegalStateException.");
    } catch (IllegalStateException e) { }
    
    try {
      // Only nextByte steps through the bytes; next() must throw UnsupportedOperationException.
      it.next();
      AssertJUnit.fail("Expected UnsupportedOperationException.");
    } catch (UnsupportedOperationException e) { }
    
    // Eight bytes are left before any read, which is the width of a long, and the getter calls
    // above did not consume any of them.
    AssertJUnit.assertEquals(8, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(7, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(6, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(5, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(4, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(3, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(2, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(1, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    // The order is big-endian: 42 fits in the lowest byte, so the seven bytes before it are zero
    // and 42 comes last.
    AssertJUnit.assertEquals((byte) 42, it.nextByte());
    AssertJUnit.assertEquals(0, it.bytesLeft());
    AssertJUnit.assertFalse(it.hasNext());
    
    // reset and read the first byte again
    it.reset();
    // reset rewinds to the start, so hasNext is true again and the first byte read is the leading
    // zero.
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());    
  }
  
  @Test
  public void testDouble() throws Exception {
    // 42.75 is stored as a double, so the bytes read below are its 64-bit IEEE 754 pattern rather
    // than an integer.
    NumericByteIterator it = new NumericByteIterator(42.75);
    AssertJUnit.assertTrue(it.isFloatingPoint());
    AssertJUnit.assertEquals(42.75, it.getDouble(), 0.001);
    
    // verify we can't get the wrong value
    try {
      it.getLong();
      AssertJUnit.fail("Expected IllegalStateException.");
    } catch (IllegalStateException e) { }
    
    try {
      it.next();
      AssertJUnit.fail("Expected UnsupportedOperationException.");
    } catch (UnsupportedOperationException e) { }
    
    AssertJUnit.assertEquals(8, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    // Worked bits: 42.75 is 1.0101011 times 2^5, so the sign is 0, the exponent field is 5 + 1023
    // = 1028 and the fraction starts 0101011. Packed together, the top bytes are 0x40, 0x45 and
    // 0x60, which are 64, 69 and 96.
    AssertJUnit.assertEquals((byte) 64, it.nextByte());
    AssertJUnit.assertEquals(7, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 69, it.nextByte());
    AssertJUnit.assertEquals(6, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 96, it.nextByte());
    AssertJUnit.assertEquals(5, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    // The rest of the fraction is zero, so the last five bytes are 0.
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(4, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(3, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(2, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(1, it.bytesLeft());
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 0, it.nextByte());
    AssertJUnit.assertEquals(0, it.bytesLeft());
    AssertJUnit.assertFalse(it.hasNext());
    
    // reset and read the first byte again
    it.reset();
    AssertJUnit.assertTrue(it.hasNext());
    AssertJUnit.assertEquals((byte) 64, it.nextByte());
  }
}
