package site.evlano;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A collection of tests for the Status class.
 */
public class TestStatus {

  /**
   * We need to make sure that the {@link Status#isOk()} function returns true 
   * for the proper status codes only.
   */
  @Test
  public void testAcceptableStatus() {
    // Only OK and BATCHED_OK count as success; every other status here, including NOT_FOUND, must
    // report false.
    Assert.assertTrue(Status.OK.isOk());
    Assert.assertTrue(Status.BATCHED_OK.isOk());
    Assert.assertFalse(Status.BAD_REQUEST.isOk());
    Assert.assertFalse(Status.ERROR.isOk());
    Assert.assertFalse(Status.FORBIDDEN.isOk());
    Assert.assertFalse(Status.NOT_FOUND.isOk());
    Assert.assertFalse(Status.NOT_IMPLEMENTED.isOk());
    Assert.assertFalse(Status.SERVICE_UNAVAILABLE.isOk());
    Assert.assertFalse(Status.UNEXPECTED_STATE.isOk());
  }
}
