/*
 * Tests the Measurements report format and the Client's argument checks. One test feeds latencies
 * and statuses straight into a fresh Measurements and searches the printed text. The other calls
 * Client.run with bad or incomplete arguments and checks the returned code.
 */
package site.evlano;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.Test;

import site.evlano.measurements.Measurements;

public class TestClient {

  @Test
  public void testReportCountsEachOperationAndStatus() {
    Measurements.setProperties(new Properties());
    Measurements measurements = Measurements.getMeasurements();
    measurements.measure("READ", 10);
    measurements.measure("READ", 30);
    measurements.reportStatus("READ", Status.OK);
    measurements.reportStatus("READ", Status.NOT_FOUND);
    measurements.reportStatus("READ", Status.OK);
    measurements.measureIntended("READ", 50);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    measurements.report(new PrintStream(out, true));
    String report = out.toString();

    Assert.assertTrue(report.contains("[READ], Operations, 2\n"), report);
    // (10 + 30) / 2 = 20.0. The count is 2 because only measure calls add operations, while the
    // three statuses are counted apart.
    Assert.assertTrue(report.contains("[READ], AverageLatency(us), 20.0\n"), report);
    Assert.assertTrue(report.contains("[READ], MinLatency(us), 10\n"), report);
    Assert.assertTrue(report.contains("[READ], MaxLatency(us), 30\n"), report);
    Assert.assertTrue(report.contains("[READ], Return=OK, 2\n"), report);
    Assert.assertTrue(report.contains("[READ], Return=NOT_FOUND, 1\n"), report);
    // Latencies from the intended start are reported apart.
    Assert.assertTrue(report.contains("[Intended-READ], Operations, 1\n"), report);

    // A new run starts from nothing.
    Measurements.setProperties(new Properties());
    // setProperties swapped in a new instance that has no series at all, so even the status lines
    // vanish and the report is empty.
    out.reset();
    Measurements.getMeasurements().report(new PrintStream(out, true));
    Assert.assertEquals(out.toString(), "");
  }

  @Test
  public void testWrongArgumentsAreRefused() {
    String workload = "workload=site.evlano.workloads.CoreWorkload";
    // -x is unknown, so parsing throws and run returns 1.
    Assert.assertEquals(Client.run(new String[] {"-load", "-db", "site.evlano.DB", "-x"}), 1);
    // This line and the next two each lack one required piece: the workload, then -db, then -load
    // or -t.
    Assert.assertEquals(Client.run(new String[] {"-t", "-db", "site.evlano.DB"}), 1);
    Assert.assertEquals(Client.run(new String[] {"-t", "-p", workload}), 1);
    Assert.assertEquals(Client.run(new String[] {"-db", "site.evlano.DB", "-p", workload}), 1);
    // -threads with nothing after it reads past the end of args.
    Assert.assertEquals(Client.run(new String[] {"-t", "-db", "site.evlano.DB", "-p", workload, "-threads"}), 1);
    // Arguments that parse, but a workload class that cannot be made: the run does not start.
    Assert.assertEquals(Client.run(new String[] {"-t", "-db", "site.evlano.DB", "-p", workload}), 2);
  }
}
