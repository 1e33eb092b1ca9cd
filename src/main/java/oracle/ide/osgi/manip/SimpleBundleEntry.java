package oracle.ide.osgi.manip;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.osgi.boot.api.BundlesInfoUtil;
import oracle.javatools.util.NullArgumentException;

/**
 * A <code>SimpleBundleEntry</code> class maintains the detailed information of
 * a JDeveloper bundle's simple data necessary for manipulation of a row
 * in bundles.info, such as for display. This also contains extra information 
 * such as "startByDefault" and "startLevel". Raw file paths are stored as 
 * URLs.
 * 
 * A bundle is comprised of:
 *  - symbolic name
 *  - name
 *  - location
 *  - version
 *  - started
 *  - start level  
 */

public class SimpleBundleEntry
{
  
  /**
   * Creates a SimpleBundleEntry from a line of bundle info data.
   * 
   * A bundle is comprised of the following  below. These are not enforced at this
   * point however as this is a ease of use data structure for aggregate information. 
   * If you are hoping for validation for these attributes please look at 
   * @see SimpleBundleEntry#isValid(SimpleBundleEntry)
   *  - Symbolic Name
   *  - Location
   *  - Version
   *  
   * @param bundleInfoDatum a line in the bundles.info file
   * @param installationDirectoryPath the root of the configurationDirectory.
   * @throws NullArgumentException if you pass in null arguments
   * @return Filled SimpleBundleEntry.
   */
  public static SimpleBundleEntry create( String bundleInfoDatum, String installationDirectoryPath )
  {
    if( bundleInfoDatum == null || installationDirectoryPath == null )
      {
        throw new NullArgumentException("SimpleBundleEntry.create(String,String)" +
            " does not permit null arguments");
      }
    
    // read out the data from the bundle
    BundlesInfoUtil.BundleData bd = BundlesInfoUtil.BundleData.create(bundleInfoDatum);
    
    // The parsed values are not checked here. Call isValid before exporting.
    return new SimpleBundleEntry(bd, installationDirectoryPath);
  }

  /**
   * Creates a default SimpleBundleEntry
   * @return Blank SimpleBundleEntry.
   */
  public static SimpleBundleEntry create()
  {
     return new SimpleBundleEntry();
  }
  
  /**
   * default constructor to this class. Creates an entry with default values.
   */
  private SimpleBundleEntry()
  {
    m_version = null;
    m_bundleSymbolicName = null;
    m_location = null;
    // Same defaults as the field initializers: start level 4, not started by default.
    m_startLevel = 4;
    m_startByDefault = false;
  }

  /**
   * Constructor to this class. This will take 
   * a bundle data passed in from a bundle info source. 
   * The installation directory path is the 
   * context from which we should make new URL objects. 
   */
  private SimpleBundleEntry(BundlesInfoUtil.BundleData bdata, String installationDirectoryPath )
  {
    setBundleSymbolicName( bdata.getSymbolicName() );
    setVersion( bdata.getVersion() );
    // No separator is inserted. For example, "/jdev/conf/" plus "plugins/a.jar" gives
    // file:/jdev/conf/plugins/a.jar, so the directory path needs its trailing slash.
    setLocation( URLFactory.newURL(
      "file",  // <file:>protocol
      installationDirectoryPath + bdata.getRelativePath() ) );
    setStartByDefault( bdata.isEnabled() );
    // Narrowed to short, so a run level above 32767 would wrap to a negative value.
    setStartLevel( (short)bdata.getRunLevel() );
  }

  /**
   * Set the Bundle version
   * @param version
   */
  public final void setVersion(String version)
  {
    m_version = version;
  }

  /**
   * Get the Bundle version
   */
  public final String getVersion()
  {
    return m_version;
  }

  /**
   * Set the Bundle Symbolic Name
   * @param bundleSymbolicName
   */
  public final void setBundleSymbolicName(String bundleSymbolicName)
  {
    m_bundleSymbolicName = bundleSymbolicName;
  }
  
  /**
   * Get the Bundle Symbolic Name
   * @return SymbolicName of the bundle
   */
  public final String getBundleSymbolicName()
  {
    return m_bundleSymbolicName;
  }
  
  // Location of the Bundle
  /**
   * Set the Bundle Location
   * @param location URL points to the on disk bundles location.
   */
  public final void setLocation(URL location)
  {
    m_location = location;
  }

  /**
   * Get the Bundle Location
   */
  public final URL getLocation()
  {
    return m_location;
  }
  
  // Start level of the Bundle
  
  /**
   * Set the start level of the bundle
   * @param startLevel level to start bundle run level.
   */
  public final void setStartLevel(short startLevel)
  {
    m_startLevel = startLevel;
  }

  /**
   * Get the Bundle start level
   */
  public final short getStartLevel()
  {
    return m_startLevel;
  }

  // StartByDefault of the Bundle
  
  /**
   * Set the Bundle as enabled
   * @param startByDefault
   */
  public final void setStartByDefault(boolean startByDefault)
  {
    m_startByDefault = startByDefault;
  }

  /**
   * Get if the Bundle is enabled
   * @return true if the bundle is enabled.
   */
  public final boolean isStartByDefault()
  {
    return m_startByDefault;
  }
  
  
  /**
   * returns the formatted as per the configuration bundles.info file, entries
   * are comma seperated 
   * 
   * <BUNDLE-SYMBOLIC-NAME>,<BUNDLE-VERSION>,<URL-to-BUNDLE-relative-to-bundles.info>,<START-LEVEL>,<ENABLED-BY-DEFAULT>
   * 
   * A bundle is comprised of the following which is held internally to the object  below. 
   * These are not enforced at this point however as this is a ease of use 
   * data structure for aggregate information. If you are hoping for validation 
   * for these attributes please look at 
   * @see SimpleBundleEntry#isValid(SimpleBundleEntry)
   *  - Symbolic Name
   *  - Location
   *  - Version
   * 
   * @param baseURL     
   *        <b>Use Case: If you are saving a bundles.info file use the bundles.info file url. </b>
   *        Base URL relative to where the url entries should be saved to.
   *        
   * @return the bundles.info line for this entry. 
   */
    public  String toBundleInfoFormat(URL baseURL)
    {
      // Construct the comma separated string per the format
      final StringBuilder sb = new StringBuilder();
      // symbolic name
      sb.append(getBundleSymbolicName());
      sb.append(",");
      // version
      sb.append(getVersion());
      sb.append(",");
      // relativepath - computed
      final String bundleInfoPath = URLFileSystem.getPlatformPathName(baseURL);
      final String newBundlePath = URLFileSystem.getPlatformPathName(getLocation());
  
      // getRelativePath can return null, which StringBuilder appends as the text "null".
      sb.append(getRelativePath(newBundlePath, bundleInfoPath));
      sb.append(",");
      // start-level
      sb.append(getStartLevel());
      sb.append(",");
      // default start bundle flag
      sb.append(isStartByDefault());
  
      // Example line: "a.b,1.0.0,../../plugins/a.jar,4,false". The boolean is appended as "true"
      // or "false".
      return sb.toString();
    }
    
    /**
     * Gets the relative path of the new bundle in relation to the url
     * of the configuration/bundles.info file.
     * 
     * @param bundleFilePathIn
     *        location of the bundle (bundle to be analyzed)
     * 
     * @param bundlesInfoFilePathIn
     *        location of configuration/bundles.info file
     *      
     * @return the normalized relative path of the bundle
     */
  
    public  String getRelativePath(String bundleFilePathIn, String bundlesInfoFilePathIn)
    {
      StringBuilder buf = new StringBuilder();
  
      // standardize these to forward slashes
      String bundleFilePath = bundleFilePathIn.replace('\\', '/');
      // Without this, Windows paths would not split into pieces and would never match
      // forward-slash paths.
      String bundlesInfoFilePath = bundlesInfoFilePathIn.replace('\\', '/');
  
      String[] bundleFilePathPieces = bundleFilePath.split("/");
      String[] bundlesInfoFilePathPieces = bundlesInfoFilePath.split("/");
  
      int bundlesInfoFileIndex = 0;
      int bundleFileLength = bundleFilePathPieces.length;
      int bundlesInfoFileLength = bundlesInfoFilePathPieces.length;
      // Pieces are compared case-sensitively, position by position. A leading "/" yields an empty
      // first piece on both sides, so those match.
      for (int bundleFileIndex = 0; bundleFileIndex < bundleFileLength && bundlesInfoFileIndex < bundlesInfoFileLength; ++bundleFileIndex, ++bundlesInfoFileIndex)
      {
        // Example: "/jdev/plugins/a.jar" against "/jdev/configuration/bundles.info" first differs
        // at "plugins". That gives "../../plugins/a.jar", one "../" per remaining bundles.info
        // piece, file name included.
        if (!bundleFilePathPieces[bundleFileIndex].equals(bundlesInfoFilePathPieces[bundlesInfoFileIndex]))
        {
          // We need to prepend the bundles.info file with "../" for as many path elements as are left in the bundles.info file path
          while (bundlesInfoFileIndex++ < bundlesInfoFileLength)
            buf.append("../");
  
          // Iterate through the rest of the path and append it to the string
          while (bundleFileIndex < bundleFileLength - 1)
          {
            buf.append(bundleFilePathPieces[bundleFileIndex++]).append('/');
          }
  
          buf.append(bundleFilePathPieces[bundleFileLength - 1]);
          return buf.toString();
        }
      }
  
      // this will happen if no differing path element was found
      return null;
    }
  
    /**
     * Determines if the bundle has all the valid components to be exported to bundles.info / 
     * configuration/edt/bundle.info.
     * @param entry
     *        the SimpleBundleEntry to test (and entry that is valid, has all the attributes require)
     * @return true 
     *        if and only if the SimpleBundleEntry is valid to be exported.
     */
    public static boolean isValid(SimpleBundleEntry entry)
    {
        // The entry itself must be non-null. Start level and the start flag are not checked.
        return entry.getBundleSymbolicName() != null &&
               entry.getLocation() != null &&
               entry.getVersion() != null;
    }


  /**
   * to string of this bundle entry object
   */
  @Override
  public String toString()
  {
    // The Name line is always empty.
    return "Symbolic Name = " + this.getBundleSymbolicName() + "\n"
      + "Name = " + "\n"
      + "Location = " + this.getLocation() + "\n"
      + "Version = " + this.getVersion() + "\n"
      + "Started = " + this.isStartByDefault() + "\n"
      + "Start Level = " + this.getStartLevel();
  }

  public String getManifestValue(String manifestKey)
  {
    if (m_manifestMap == null)
    {
      synchronized (this)
      {
        m_manifestMap = 
          Collections.synchronizedMap(new HashMap<String,String>());
        // Requires a location. A null location throws NullPointerException here, outside the try.
        String fileName = getLocation().getPath();
        File file = new File(fileName);
        // Only .jar locations are read. For a directory or any other file the map stays empty, and
        // every key returns null.
        if (fileName.endsWith(".jar"))
        {
          ZipFile zipFile = null;
          try
          {
            try
            {
              zipFile = new ZipFile(file);
              // A jar without a manifest makes the next line throw. The catch below turns that
              // into an empty map.
              ZipEntry entry = zipFile.getEntry("META-INF/MANIFEST.MF");
              Manifest manifestFile = new Manifest(zipFile.getInputStream(entry));
              Attributes mainAttrs = manifestFile.getMainAttributes();
              // Only these main-section headers are cached. Any other key returns null even if the
              // manifest has it.
              String[] manifestKeysToIterateOver = 
              {
                "Bundle-ActivationPolicy",
                "Bundle-Activator",
                "Bundle-Category",
                "Bundle-ClassPath",
                "Bundle-ContactAddress",
                "Bundle-Copyright",
                "Bundle-Description",
                "Bundle-ManifestVersion",
                "Bundle-Name",
                "Bundle-RequiredExecutionEnvironment",
                "Bundle-SymbolicName",
                "Bundle-Version",
                "Bundle-Vendor",
                "Import-Package",
                "Export-Package",
                "Require-Bundle"
              };

              for (String key : manifestKeysToIterateOver)
              {
                Attributes.Name attrName = new Attributes.Name(key);
                if (mainAttrs.containsKey(attrName))
                {
                  m_manifestMap.put(key, mainAttrs.getValue(attrName));
                }
              }
            } finally
            {
              if (zipFile != null)
              {
                // Closed in finally so the jar is released even when reading fails. A failing
                // close is also caught below.
                zipFile.close();
              }
            }
          } catch (Exception ex)
          {
            // Logged at FINE and swallowed. The map keeps whatever was stored before the failure
            // and the jar is never read again for this entry.
            Logger.getLogger("oracle.ide.osgi").log(Level.FINE, fileName + " not found", ex);
          }
        }
      }
    }
    return m_manifestMap.get(manifestKey);
  }
  
  /**
   * Two entries are equal when their version and bundle symbolic name are equal.
   * 
   * @param object Object to be analyzed
   * @return true if and only if the object passed in to this method is equal to 
   * this instance
   */
  @Override
  public boolean equals( Object object) 
  {    
    
            
    if ( this == object ) 
    {
      return true;
    }
    
    if (! (object instanceof SimpleBundleEntry) ) 
    {
      return false;
    }

    SimpleBundleEntry other = (SimpleBundleEntry) object;

    // Only version and symbolic name count. Location, start level and the start flag are ignored,
    // so the same bundle at two locations is equal.
    if ( this.m_version == null ? (other.m_version != null) 
                                   : ! this.m_version.equals( other.m_version ) )
    {
      return false;
    }
    if ( this.m_bundleSymbolicName == null ? (other.m_bundleSymbolicName != null) 
                                           : ! this.m_bundleSymbolicName.equals( other.m_bundleSymbolicName ) ) 
    {
      return false;
    }

    return true;
  }
  
  /**
   * Hash code consistent with equals, based on the version and the
   * bundle symbolic name.
   * 
   * @return 
   *        hash code
   *        
   */
  @Override
  public int hashCode() 
  {
    // With both fields null: 37 * (37 * 1 + 0) + 0 = 1369. Equal entries always get equal hashes
    // because only the fields used by equals take part.
    int PRIME = 37;
    int result = 1;
    result = PRIME * result + (this.m_version == null ? 0 : this.m_version.hashCode() );
    result = PRIME * result + (this.m_bundleSymbolicName == null ? 0 : this.m_bundleSymbolicName.hashCode() );
  
    return result;
  }

  private String m_version            = null;
  private String m_bundleSymbolicName = null;
  private URL    m_location           = null;
  /**
   * Default for entries made by create(): start level 4, not started.
   */
  private short  m_startLevel         = 4;
  private boolean m_startByDefault    = false;
  
  private Map<String, String> m_manifestMap;
}
