package librarymanager.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UtilsTest {

  @Test
  public void uniqueIdsDoNotRepeatWithinOneMillisecond() {
    // Far more than the 1024 slots are used within a millisecond or two.
    Set<Long> ids = new HashSet<>();
    for (int i = 0; i < 10000; i++) {
      ids.add(Utils.getUnique());
    }
    // The HashSet drops repeats, so any duplicate id brings the size below 10000.
    assertEquals(10000, ids.size());
  }
}
