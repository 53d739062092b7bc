/*
 * Yields a string's chars, each cast to a byte so that only the low 8 bits survive, and can rewind
 * to the start.
 */
package site.evlano;

/**
 * The characters of a string, one byte each.
 */
public class StringByteIterator extends ByteIterator {
  private final String str;
  private int off;

  public StringByteIterator(String s) {
    this.str = s;
  }

  @Override
  public boolean hasNext() {
    return off < str.length();
  }

  @Override
  public byte nextByte() {
    return (byte) str.charAt(off++);
  }

  @Override
  public long bytesLeft() {
    return str.length() - off;
  }

  @Override
  public void reset() {
    off = 0;
  }

  @Override
  public String toString() {
    // Returns the unread rest in one step and marks everything as read, so a second call gives an
    // empty string.
    final String rest = str.substring(off);
    off = str.length();
    return rest;
  }
}
