/*
 * Yields len random bytes and counts how many are left; the bytes are never stored.
 */
package site.evlano;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A given number of random printable bytes.
 */
public class RandomByteIterator extends ByteIterator {
  private final long len;
  private long off;

  public RandomByteIterator(long len) {
    this.len = len;
  }

  @Override
  public boolean hasNext() {
    return off < len;
  }

  @Override
  public byte nextByte() {
    off++;
    // Space plus 0 to 94 covers the printable ASCII codes 32 to 126.
    return (byte) (' ' + ThreadLocalRandom.current().nextInt(95));
  }

  @Override
  public long bytesLeft() {
    return len - off;
  }
}
