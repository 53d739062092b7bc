package site.evlano;

import java.util.Iterator;

/**
 * A stream of bytes that a workload hands to a DB as a field value. Reading it, including through
 * {@link #toString()} and {@link #toArray()}, consumes it.
 */
public abstract class ByteIterator implements Iterator<Byte> {

  @Override
  public abstract boolean hasNext();

  public abstract byte nextByte();

  /** The number of bytes not read yet. */
  public abstract long bytesLeft();

  @Override
  public Byte next() {
    return nextByte();
  }

  /** Starts again from the first byte, where the iterator supports it. */
  public void reset() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not reset");
  }

  /** Drains the bytes left into an array. */
  public byte[] toArray() {
    // The array is sized once from bytesLeft, so exactly the bytes left are read and hasNext is
    // never consulted.
    final byte[] bytes = new byte[(int) bytesLeft()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = nextByte();
    }
    return bytes;
  }

  /** Drains the bytes left into a string, one character a byte. */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder((int) bytesLeft());
    while (hasNext()) {
      sb.append((char) (nextByte() & 0xff));
    }
    return sb.toString();
  }
}
