// Stand-in for the IDE platform, which cannot be had: an extension of the IDE.
package javax.ide.extension;

/**
 * An extension known to the IDE, identified by its id.
 */
public interface Extension {
  public String getID();
}
