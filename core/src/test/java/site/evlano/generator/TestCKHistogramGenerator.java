/*
 * Checks that the generator returns its default while empty, and that once filled it never draws a
 * zero-weight value and draws the others by weight.
 */
package site.evlano.generator;

import org.testng.Assert;
import org.testng.annotations.Test;

public class TestCKHistogramGenerator {

  @Test
  public void testDrawsByWeightAndDefaultsWhileEmpty() {
    CKHistogramGenerator<String> histogram = new CKHistogramGenerator<>("none");
    // The total frequency is still 0, so get returns the constructor's value.
    Assert.assertEquals(histogram.get(), "none");

    histogram.add(1, "rare");
    // A weight of 0 adds nothing to the total and never takes the remaining count below zero, so
    // get cannot return it.
    histogram.add(0, "never");
    histogram.add(3, "common");
    histogram.sort();
    Assert.assertEquals(histogram.getTotalFreq(), 4L);
    int common = 0;
    for (int i = 0; i < 4000; i++) {
      String value = histogram.get();
      Assert.assertNotEquals(value, "never");
      if (value.equals("common")) {
        common++;
      }
    }
    // 3 in 4 draws; the bounds are more than 8 standard deviations apart.
    Assert.assertTrue(common > 2750 && common < 3250, "common drawn " + common + " times of 4000");
  }
}
