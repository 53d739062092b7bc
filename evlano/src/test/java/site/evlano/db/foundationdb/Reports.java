package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import site.evlano.Client;
import site.evlano.measurements.Measurements;

/**
 * Runs the Client as a user does, or reads the measurements as the Client reports them: the counts
 * of the report's lines "[OP], Operations, N" and "[OP], Return=STATUS, N", under "[OP] Operations"
 * and "[OP] Return=STATUS".
 */
final class Reports {
  private Reports() {
  }

  /**
   * Captures System.out only for the run and restores it even if the Client throws. Then echoes
   * the report to the test log and fails unless the exit code is 0.
   */
  static Map<String, Long> runClient(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    System.setOut(new PrintStream(report, true));
    int exitCode;
    try {
      exitCode = Client.run(args);
    } finally {
      System.setOut(out);
    }
    out.print(report);
    assertEquals(0, exitCode, report.toString());
    return counts(report.toString());
  }

  /**
   * Reads the current global measurements without running the Client, for tests that call workload
   * methods directly.
   */
  static Map<String, Long> measured() {
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    Measurements.getMeasurements().report(new PrintStream(report, true));
    return counts(report.toString());
  }

  /**
   * "[INSERT], Operations, 300" maps "[INSERT] Operations" to 300. Lines of any other shape are
   * skipped, and a repeated key keeps its last count.
   */
  private static Map<String, Long> counts(String report) {
    Map<String, Long> counts = new HashMap<>();
    for (String line : report.split("\n")) {
      String[] parts = line.split(", ");
      if (parts.length == 3 && (parts[1].equals("Operations") || parts[1].startsWith("Return="))) {
        counts.put(parts[0] + " " + parts[1], Long.parseLong(parts[2]));
      }
    }
    return counts;
  }
}
