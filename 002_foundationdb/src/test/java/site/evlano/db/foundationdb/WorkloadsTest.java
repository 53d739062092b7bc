package site.evlano.db.foundationdb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** This module's copies of the workloads, as they read their inputs and load, on the libfdb_c stand-in. */
public class WorkloadsTest {
  @Test
  public void testCompositeTestsFileTakesIndentedAndCommentedLines(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("composite"), "# test weight\nindexScan 40 # a comment\n  join 60\n");
    CompositeTests tests = new CompositeTests(file.toFile());
    assertTrue(tests.containsTest("indexScan"));
    assertTrue(tests.containsTest("join"));
  }
}
