/*
 * Parses command-line flags into a Properties object, then either loads records or runs
 * transactions on the chosen number of threads, and prints the run time, throughput and
 * measurement report. Each thread has its own DB instance, wrapped so that its operations are
 * timed. The public run(String[]) checks the arguments and returns 1 when it refuses them. The
 * private run(Properties, boolean, int) splits the record or operation count among the threads and
 * returns 2 if any thread threw. Measurements are reset before the workload is built, because the
 * workload's init keeps the Measurements instance that is current at that moment.
 */
package site.evlano;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import site.evlano.measurements.Measurements;
import site.evlano.workloads.CoreWorkload;

/**
 * The program's start: loads records (-load) or runs transactions (-t) with a workload against a
 * database, on several threads, then prints the report of the run.
 */
public final class Client {
  /**
   * Printed to standard error whenever the arguments are refused.
   */
  private static final String USAGE = String.join("\n",
      "Usage: java site.evlano.Client (-load | -t) -db <DB class> [options]",
      "  -load               insert recordcount records",
      "  -t                  run operationcount transactions",
      "  -db <class>         the database class, such as site.evlano.db.foundationdb.FoundationDBClient",
      "  -P <file>           read properties from a file (repeatable)",
      "  -p <name>=<value>   set a property (repeatable)",
      "  -threads <n>        the number of client threads (default 1)",
      "The property workload names the workload class.");

  private Client() {
  }

  public static void main(String[] args) {
    System.exit(run(args));
  }

  /**
   * Runs the Client with these arguments.
   *
   * @return 0 when the run ended, 1 for wrong arguments, 2 when the run could not start or failed
   */
  public static int run(String[] args) {
    final Properties props = new Properties();
    // Stays null until -load or -t is seen, and the last of the two wins. Both error paths set it
    // back to null so that the check below refuses the run.
    Boolean load = null;
    int threads = 1;
    try {
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
          case "-load":
            load = true;
            break;
          case "-t":
            load = false;
            break;
          case "-db":
            props.setProperty("db", args[++i]);
            break;
          case "-threads":
            threads = Integer.parseInt(args[++i]);
            break;
          case "-P":
            try (InputStream in = new FileInputStream(args[++i])) {
              props.load(in);
            }
            break;
          case "-p":
            final String[] pair = args[++i].split("=", 2);
            props.setProperty(pair[0], pair[1]);
            break;
          default:
            throw new IllegalArgumentException("Unknown argument: " + args[i]);
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // A flag given last, with no value after it, reads past the end of args and lands here.
      System.err.println("Missing the value of " + args[args.length - 1]);
      load = null;
    } catch (IOException | RuntimeException e) {
      // Covers an unreadable -P file, a non-numeric -threads value and an unknown flag, which
      // throws IllegalArgumentException.
      System.err.println(e.getMessage());
      load = null;
    }
    // All four are required. For example, "-t -db X" with no workload property prints the usage
    // and returns 1.
    if (load == null || threads < 1 || props.getProperty("db") == null || props.getProperty("workload") == null) {
      System.err.println(USAGE);
      return 1;
    }
    try {
      // Any exception from here on, such as a class that cannot be loaded, built or cast, gives 2
      // rather than 1.
      return run(props, load, threads);
    } catch (Exception e) {
      System.err.println("The run failed: " + e);
      return 2;
    }
  }

  private static int run(Properties props, boolean load, int threadcount) throws Exception {
    // Must come before workload.init, which stores the Measurements instance that is current at
    // that point.
    Measurements.setProperties(props);
    final CoreWorkload workload = (CoreWorkload) Class.forName(props.getProperty("workload"))
        .getDeclaredConstructor().newInstance();
    workload.init(props);
    // A missing count means 0, so every thread's share is 0 and its loop never runs.
    final long total = Long.parseLong(props.getProperty(load ? "recordcount" : "operationcount", "0"));
    final long chunk = Long.parseLong(props.getProperty("insertchunksize", "200"));
    final AtomicLong ops = new AtomicLong();
    final AtomicBoolean failed = new AtomicBoolean();
    final List<Thread> threads = new ArrayList<>();
    final List<DB> dbs = new ArrayList<>();
    for (int id = 0; id < threadcount; id++) {
      // Each thread gets its own DB, wrapped in DBWrapper so that its reads and inserts are timed.
      // init runs here on the main thread, before any client thread starts.
      final DB db = new DBWrapper((DB) Class.forName(props.getProperty("db")).getDeclaredConstructor().newInstance());
      db.setProperties(props);
      db.init();
      dbs.add(db);
      final int threadid = id;
      // Spreads the remainder over the lowest ids: 10 operations on 3 threads give shares of 4, 3
      // and 3.
      final long share = total / threadcount + (id < total % threadcount ? 1 : 0);
      threads.add(new Thread(() -> {
        try {
          final Object state = workload.initThread(db, props, threadid, threadcount);
          final Measurements measurements = Measurements.getMeasurements();
          final boolean chunked = load && workload.mayInsertChunk();
          long done = 0;
          while (done < share) {
            // Set on this thread's own slot each turn, so DBWrapper measures the intended latency
            // from just before this operation.
            measurements.setIntendedStartTimeNs(System.nanoTime());
            // When loading in chunks, a share of 450 with a chunk size of 200 goes as 200, 200 and
            // then 50; otherwise each turn does one operation.
            final long n = chunked ? Math.min(chunk, share - done) : 1;
            final boolean more = !load ? workload.doTransaction(db, state)
                : chunked ? workload.doInsertChunk(db, state, n) : workload.doInsert(db, state);
            // A false result ends this thread early, and that turn's n is not added to ops.
            if (!more) {
              break;
            }
            done += n;
            ops.addAndGet(n);
          }
        } catch (Exception e) {
          // An exception ends only this thread; the others run on, and the run then returns 2.
          e.printStackTrace();
          failed.set(true);
        }
      }, "client-" + id));
    }
    final long start = System.currentTimeMillis();
    threads.forEach(Thread::start);
    for (Thread t : threads) {
      t.join();
    }
    // At least 1 ms, so the throughput line never divides by zero.
    final long runtime = Math.max(System.currentTimeMillis() - start, 1);
    for (DB db : dbs) {
      // Runs only after every thread has joined, because each DB is used by its thread until then.
      db.cleanup();
    }
    System.out.println("[OVERALL], RunTime(ms), " + runtime);
    System.out.println("[OVERALL], Throughput(ops/sec), " + 1000.0 * ops.get() / runtime);
    Measurements.getMeasurements().report(System.out);
    return failed.get() ? 2 : 0;
  }
}
