/*
 * Builds CompositeTests both from a classpath resource file and from an inline string, then checks
 * that listed names are found and an unlisted one is not.
 */
package site.evlano.db.foundationdb;

import java.io.File;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import site.evlano.WorkloadException;

public class CompositeTestTest {
    @Test
    public void testReadHistogramFile() throws WorkloadException {
        final ClassLoader classLoader = getClass().getClassLoader();
        // getResource returns null when the resource is absent, which fails here with a
        // NullPointerException. The URL path only names a readable file when the resource is not
        // packed inside a jar.
        final File file = new File(classLoader.getResource("rl.histogram.test").getFile());
        final CompositeTests classUnderTest = new CompositeTests(file);

        Assertions.assertTrue(classUnderTest.containsTest("indexRecordPrefetch"));
        Assertions.assertTrue(classUnderTest.containsTest("loadRecords"));
        // Its line is indented and has a comment after the weight.
        Assertions.assertTrue(classUnderTest.containsTest("join"));
        Assertions.assertFalse(classUnderTest.containsTest("Blah"));
    }

    @Test
    public void testParseHistogramString() {
        // This string is parsed as two pairs: indexRecordPrefetch with weight 40 and loadRecords
        // with weight 60.
        final CompositeTests classUnderTest = new CompositeTests("indexRecordPrefetch,40,loadRecords,60");
        Assertions.assertTrue(classUnderTest.containsTest("indexRecordPrefetch"));
        Assertions.assertTrue(classUnderTest.containsTest("loadRecords"));
        Assertions.assertFalse(classUnderTest.containsTest("Blah"));
    }
}
