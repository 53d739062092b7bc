/*
 * Builds a weighted list of test names from one of two sources: a comma-separated string of
 * name,weight pairs, or a text file of name-weight lines. Each pair is added to a
 * CKHistogramGenerator, which is sorted once all pairs are in. getNextTest then returns whatever
 * the generator's get yields, and containsTest checks a name against an immutable set collected
 * from the same pairs.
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
    private final CKHistogramGenerator<String> testHistograms;
    private final Set<String> testNames;

    public CompositeTests(@Nonnull final String testAndProbabilities) {
        // The string is split on commas with no trimming, so "a,40,b" gives three parts and is
        // rejected, and "a, 40" fails in Long.parseLong because of the space.
        final String[] pairs = testAndProbabilities.split(",");
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("List of tests and priorities for composite test should have even size");
        }

        final CKHistogramGenerator<String> histogramGenerator = new CKHistogramGenerator<>(null);
        final ImmutableSet.Builder<String> testNameBuilder = ImmutableSet.builder();
        for (int i = 0; i < pairs.length; i += 2) {
            final String name = pairs[i];
            final long freq = Long.parseLong(pairs[i + 1]);
            histogramGenerator.add(freq, name);
            // A repeated name is added to the generator each time it appears but is kept only once
            // in the name set.
            testNameBuilder.add(name);
        }

        // Both constructors sort the generator only after every pair has been added, and before it
        // is stored.
        histogramGenerator.sort();
        this.testHistograms = histogramGenerator;
        this.testNames = testNameBuilder.build();
    }

    public CompositeTests(@Nonnull final File testHistogramFile) throws WorkloadException {
        final CKHistogramGenerator<String> histogramGenerator = new CKHistogramGenerator<>(null);
        final ImmutableSet.Builder<String> testNameBuilder = ImmutableSet.builder();

        try (BufferedReader in = new BufferedReader(new FileReader(testHistogramFile))) {
            String line;
            // The whole line, less its leading and trailing blanks, must match: a word, non-word
            // separators, then digits, as in "loadRecords 60". Non-matching lines are skipped
            // silently.
            final Pattern pattern = Pattern.compile("(\\w+)\\W+(\\d+)");
            while ((line = in.readLine()) != null) {
                // drop everything after a '#' comment marker
                int i = line.indexOf('#');
                if (i > -1) {
                    line = line.substring(0, i);
                }
                final Matcher m = pattern.matcher(line.trim());
                if (m.matches()) {
                    final String name = m.group(1);
                    // The \W+ separator also swallows a minus sign, so "x -5" is read as weight 5.
                    // A digit run too long for a long throws NumberFormatException, which is not
                    // wrapped.
                    final long freq = Long.parseLong(m.group(2));
                    histogramGenerator.add(freq, name);
                    testNameBuilder.add(name);
                }
            }
        } catch (IOException ioe) {
            // Read failures, including a missing file, surface as WorkloadException.
            throw new WorkloadException(ioe);
        }

        histogramGenerator.sort();
        this.testHistograms = histogramGenerator;
        this.testNames = testNameBuilder.build();
    }

    public String getNextTest() {
        return testHistograms.get();
    }

    /**
     * The match is exact and case-sensitive against the collected names.
     */
    public boolean containsTest(final String testName) {
        return testNames.contains(testName);
    }
}
