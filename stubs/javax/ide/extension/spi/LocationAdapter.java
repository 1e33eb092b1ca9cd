// Stand-in for the IDE platform, which cannot be had: a location in a manifest.
package javax.ide.extension.spi;

public interface LocationAdapter {
  public String getSystemId();

  public String getPublicId();

  public int getLineNumber();

  public int getColumnNumber();

  public int getCharacterOffset();
}
