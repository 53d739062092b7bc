package site.evlano.measurements;

import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.LongAdder;

import site.evlano.Status;

/**
 * Collects, per operation name, the latencies in microseconds and the returned statuses of a run,
 * and reports them at its end.
 */
public class Measurements {
  /**
   * Volatile, so threads started after setProperties see the new instance.
   */
  private static volatile Measurements singleton = new Measurements();

  /**
   * Sorted maps, so the report prints operations in name order.
   */
  private final Map<String, Series> series = new ConcurrentSkipListMap<>();
  private final Map<String, Series> intended = new ConcurrentSkipListMap<>();
  /**
   * A thread that never set its intended start reads the time of its first read instead.
   */
  private final ThreadLocal<Long> intendedStartTimeNs = ThreadLocal.withInitial(System::nanoTime);

  /** Starts the measurements of a run with these properties. */
  public static void setProperties(Properties props) {
    // Replaces the instance and drops earlier results. Objects that kept the old instance go on
    // recording into it.
    singleton = new Measurements();
  }

  public static Measurements getMeasurements() {
    return singleton;
  }

  /** The start time that the Client set for this thread's current operation. */
  public long getIntendedStartTimeNs() {
    return intendedStartTimeNs.get();
  }

  public void setIntendedStartTimeNs(long nanos) {
    intendedStartTimeNs.set(nanos);
  }

  /** Records a latency counted from the operation's start. */
  public void measure(String operation, int latencyMicros) {
    // computeIfAbsent on the concurrent map yields one Series per name, even when threads race.
    series.computeIfAbsent(operation, k -> new Series()).add(latencyMicros);
  }

  /** Records a latency counted from the operation's intended start, apart from {@link #measure}. */
  public void measureIntended(String operation, int latencyMicros) {
    intended.computeIfAbsent(operation, k -> new Series()).add(latencyMicros);
  }

  public void reportStatus(String operation, Status status) {
    // Statuses go into the latency series, so a name with statuses but no latencies prints only
    // its Return lines.
    series.computeIfAbsent(operation, k -> new Series()).statuses
        .computeIfAbsent(status.getName(), k -> new LongAdder()).increment();
  }

  /** Prints, per operation name, its count, average, min and max latency and each status's count. */
  public void report(PrintStream out) {
    series.forEach((op, s) -> s.report("[" + op + "]", out));
    intended.forEach((op, s) -> s.report("[Intended-" + op + "]", out));
  }

  private static final class Series {
    private long count;
    private long total;
    /**
     * Starts at MAX_VALUE so the first add sets it. It is printed only when count > 0.
     */
    private int min = Integer.MAX_VALUE;
    private int max;
    private final Map<String, LongAdder> statuses = new ConcurrentHashMap<>();

    synchronized void add(int latency) {
      count++;
      total += latency;
      min = Math.min(min, latency);
      max = Math.max(max, latency);
    }

    synchronized void report(String name, PrintStream out) {
      if (count > 0) {
        out.println(name + ", Operations, " + count);
        out.println(name + ", AverageLatency(us), " + (double) total / count);
        out.println(name + ", MinLatency(us), " + min);
        out.println(name + ", MaxLatency(us), " + max);
      }
      // The TreeMap copy prints the statuses in name order.
      new TreeMap<>(statuses).forEach((status, n) -> out.println(name + ", Return=" + status + ", " + n.sum()));
    }
  }
}
