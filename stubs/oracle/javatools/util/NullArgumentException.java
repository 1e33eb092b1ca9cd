// Stand-in for the IDE platform, which cannot be had: thrown for a null argument.
package oracle.javatools.util;

public class NullArgumentException extends IllegalArgumentException {
  public NullArgumentException(String message) {
    super(message);
  }
}
