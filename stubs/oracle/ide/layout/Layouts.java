// Stand-in for the IDE platform, which cannot be had: the IDE's window layouts. The stand-in draws nothing.
package oracle.ide.layout;

/**
 * Registered globally; a provider may subclass it.
 */
public class Layouts {
  private static volatile Layouts s_layouts;

  public static Layouts getLayouts() {
    return s_layouts;
  }

  public static void setLayouts(Layouts layouts) {
    s_layouts = layouts;
  }
}
