package site.evlano;

/**
 * Helpers shared by the workloads.
 */
public final class Utils {
  private Utils() {
  }

  /**
   * Spreads a number over the non-negative longs; the same number always gives the same hash.
   */
  public static long hash(long val) {
    long h = (val + 0x9E3779B97F4A7C15L) * 0xBF58476D1CE4E5B9L;
    h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
    // Clearing the sign bit keeps the hash non-negative, so key names never contain a minus sign.
    return (h ^ (h >>> 31)) & Long.MAX_VALUE;
  }
}
