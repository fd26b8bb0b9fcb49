/*
 * Checks that HashCodes.hash folds its arguments in order, multiplying by 31 at each step, with
 * null adding zero. It also checks that describe pairs semicolon-separated names with values under
 * the class's simple name.
 */
package si.belnedex.aero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HashCodesTest {
  @Test public void hashesFoldFieldsInOrder() {
    // 1 then null gives 1*31+0 = 31, so the first value starts the fold with no extra seed;
    // leading nulls add zero, so null, null, 7 gives 7.
    assertEquals(31, HashCodes.hash(1, null));
    assertEquals(7, HashCodes.hash(null, null, 7));
    assertNotEquals(HashCodes.hash(1, 2L, 3L, 4L, "a", "b", null, null, null),
        HashCodes.hash(1, 3L, 2L, 4L, "a", "b", null, null, null));
    assertEquals((((1231 * 31 + 2) * 31 + 3) * 31 + 4) * 31, HashCodes.hash(true, 2, 3, 4, null));
    assertNotEquals(HashCodes.hash(true, "a", "b", "c"), HashCodes.hash(false, "a", "b", "c"));
  }

  @Test public void describePairsNamesWithValues() {
    assertEquals("Integer[a=1, b=x]", HashCodes.describe(new Object[] {1, "x"}, Integer.class, "a;b"));
    assertEquals("Integer[]", HashCodes.describe(new Object[0], Integer.class, ""));
    assertEquals("Integer[a=1]", HashCodes.describe(new Object[] {1}, Integer.class, "a;;"));
    // The test expects trailing empty names ("a;;") to be ignored, and more names than values to
    // throw.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> HashCodes.describe(new Object[] {1}, Integer.class, "a;b"));
  }
}
