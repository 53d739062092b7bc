/*
 * Builds a weighted pool of test names, either from a comma-separated "name,weight" list or from a
 * file with one name and weight per line, so a caller can draw a test name and check whether a
 * name is in the pool. Both constructors add each name and weight to the same generator and name
 * set, and call sort() once after every entry is added. getNextTest draws from that generator, and
 * containsTest answers from the name set.
 */
package site.evlano.db.foundationdb;

import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import site.evlano.WorkloadException;
import site.evlano.generator.CKHistogramGenerator;

public class CompositeTests {

  /**
   * Receives every (weight, name) entry, duplicates included. It is sorted once in the constructor
   * before getNextTest can use it.
   */
  private final CKHistogramGenerator<String> testHistograms;
  /**
   * Holds each distinct name once. ImmutableSet.Builder drops repeats, even though the generator
   * keeps each repeated entry.
   */
  private final Set<String> testNames;

  public CompositeTests(@Nonnull String testAndProbabilities) {
    String[] pairs = testAndProbabilities.split(",");
    // Parts alternate name then weight, so "join,5,rank,1" gives join 5 and rank 1. String.split
    // drops trailing empty parts, so "join,5," still counts two parts. A weight that is not a
    // number makes Long.parseLong throw NumberFormatException.
    if ((pairs.length % 2) != 0) {
      throw new IllegalArgumentException(
          "List of tests and priorities for composite test should have even size");
    }

    CKHistogramGenerator<String> histogramGenerator =
        new CKHistogramGenerator<String>(null);
    ImmutableSet.Builder<String> testNameBuilder = ImmutableSet.builder();
    for (int i = 0; i < pairs.length; i += 2) {
      String name = pairs[i];
      long freq = Long.parseLong(pairs[i+1]);
      histogramGenerator.add(freq, name);
      testNameBuilder.add(name);
    }
    histogramGenerator.sort();
    testHistograms = histogramGenerator;
    testNames = testNameBuilder.build();
  }

  public CompositeTests(@Nonnull File testHistogramFile) throws WorkloadException {
    CKHistogramGenerator<String> histogramGenerator =
        new CKHistogramGenerator<String>(null);
    ImmutableSet.Builder<String> testNameBuilder = ImmutableSet.builder();
    try (BufferedReader in = new BufferedReader(new FileReader(testHistogramFile))) {
      String line;
      // A line is a word, then non-word separators, then digits, e.g. "join = 5". matches() needs
      // the whole line, less its leading and trailing blanks, to fit, so blank lines and trailing
      // text make a line be skipped silently.
      Pattern pattern = Pattern.compile("(\\w+)\\W+(\\d+)");
      while ((line = in.readLine()) != null) {
        // delete comments
        int i = line.indexOf('#');
        if (i > -1) {
          line = line.substring(0, i);
        }
        Matcher m = pattern.matcher(line.trim());
        if (m.matches()) {
          String name = m.group(1);
          long freq = Long.parseLong(m.group(2));
          histogramGenerator.add(freq, name);
          testNameBuilder.add(name);
        }
      }
    } catch (IOException ioe) {
      // Failure to open the file, such as a missing path, is an IOException too, so it is also
      // wrapped as a WorkloadException.
      throw new WorkloadException(ioe);
    }
    histogramGenerator.sort();
    testHistograms = histogramGenerator;
    testNames = testNameBuilder.build();
  }

  public String getNextTest() {
    return testHistograms.get();
  }

  /**
   * RecordLayerWorkload.init uses this to reject a list that names "composite".
   */
  public boolean containsTest(String testName) {
    return testNames.contains(testName);
  }
}
