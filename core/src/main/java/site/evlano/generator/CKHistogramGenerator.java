package site.evlano.generator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Draws values by weight: a value added with frequency f comes back from {@link #get()} with
 * probability f / {@link #getTotalFreq()}. While empty, it returns the value it was built with.
 */
public class CKHistogramGenerator<T> {
  private final T defaultValue;
  private final List<Entry<T>> entries = new ArrayList<>();
  private long totalFreq;

  public CKHistogramGenerator(T defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void add(long freq, T value) {
    entries.add(new Entry<>(freq, value));
    totalFreq += freq;
  }

  /** Puts the most frequent values first, so that draws find them soonest. */
  public void sort() {
    // Sorting changes only the scan order, not the probabilities. The sort is stable, so equal
    // weights keep their insertion order.
    entries.sort(Comparator.comparingLong((Entry<T> e) -> e.freq).reversed());
  }

  public T get() {
    // Covers both an empty generator and one whose weights add up to zero.
    if (totalFreq <= 0) {
      return defaultValue;
    }
    // r is in [0, totalFreq) and each entry claims the next freq values: with weights 3 and 1, r
    // of 0 to 2 picks the first and r of 3 picks the second.
    long r = ThreadLocalRandom.current().nextLong(totalFreq);
    for (Entry<T> e : entries) {
      r -= e.freq;
      if (r < 0) {
        return e.value;
      }
    }
    return defaultValue;
  }

  public long getTotalFreq() {
    return totalFreq;
  }

  private static final class Entry<T> {
    private final long freq;
    private final T value;

    Entry(long freq, T value) {
      this.freq = freq;
      this.value = value;
    }
  }
}
