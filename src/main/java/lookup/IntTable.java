package lookup;

public final class IntTable {

  public static final int[] values = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

  /** Returns a new array holding the first n entries of values. */
  public static int[] copyFirst(int n) {
    int[] target = new int[n];
    // n above 9 throws here; negative n fails allocating target.
    System.arraycopy(values, 0, target, 0, n);
    return target;
  }
}
