package lookup;

public final class OperatorLabels {

  /** Maps an operator code (1..9) to its textual form; other codes throw. */
  public static String operatorName(int i) {
    switch (i) {
      case 1: return "IN";
      case 2: return "NOT IN";
      case 3: return "<";
      case 4: return ">";
      case 5: return "==";
      case 6: return "!=";
      case 7: return ">=";
      case 8: return "<=";
      case 9: return "boolean";
      // Throwing null raises NullPointerException, so unknown codes fail here instead of returning
      // null.
      default: throw null;
    }
  }
}
