package lookup;

public final class ProviderNames {

  /** Maps a provider code (1..3) to its name; other codes throw. */
  public static String providerName(int i) {
    switch (i) {
      case 1: return "di";
      case 2: return "backend";
      case 3: return "pl";
      // Throwing null makes any code outside 1..3 raise NullPointerException.
      default: throw null;
    }
  }
}
