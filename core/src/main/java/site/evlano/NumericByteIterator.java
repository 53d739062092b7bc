/*
 * Holds a long, or a double as its raw IEEE 754 bits, and yields those 8 bytes most significant
 * first. A flag records which kind it holds, so each typed getter refuses the other kind.
 */
package site.evlano;

/**
 * A long or a double, read as its 8 big-endian bytes.
 */
public class NumericByteIterator extends ByteIterator {
  private final long bits;
  private final boolean floatingPoint;
  private int off;

  public NumericByteIterator(long value) {
    this.bits = value;
    this.floatingPoint = false;
  }

  public NumericByteIterator(double value) {
    this.bits = Double.doubleToRawLongBits(value);
    this.floatingPoint = true;
  }

  public boolean isFloatingPoint() {
    return floatingPoint;
  }

  public long getLong() {
    if (floatingPoint) {
      throw new IllegalStateException("The value is a double");
    }
    return bits;
  }

  public double getDouble() {
    if (!floatingPoint) {
      throw new IllegalStateException("The value is a long");
    }
    return Double.longBitsToDouble(bits);
  }

  @Override
  public boolean hasNext() {
    return off < Long.BYTES;
  }

  @Override
  public byte nextByte() {
    // Shifts the wanted byte down to the low 8 bits: off 0 takes bits 56 to 63, and off 7 takes
    // the lowest byte.
    return (byte) (bits >>> (8 * (Long.BYTES - 1 - off++)));
  }

  /** Unsupported: the bytes are read with {@link #nextByte()}. */
  @Override
  public Byte next() {
    throw new UnsupportedOperationException("Use nextByte()");
  }

  @Override
  public long bytesLeft() {
    return Long.BYTES - off;
  }

  @Override
  public void reset() {
    // Unlike the base class, this rewinds to the first byte so the value can be read again.
    off = 0;
  }
}
