package oracle.ide.osgi.it;

/**
 * Classes that the tests put into the bundles they write.
 */
public final class Fixtures {
  private Fixtures() {
  }

  /**
   * A class of an extension.
   */
  public static class Tool {
  }

  /**
   * A dock station that an extension provides.
   */
  public static class Dock extends oracle.ide.docking.DockStation {
  }
}
