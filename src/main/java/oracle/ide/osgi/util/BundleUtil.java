package oracle.ide.osgi.util;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Utility class to perform operations for bundle URL.
 *
 */
public class BundleUtil {
  private BundleUtil() {}
  
  /** BundleEntry scheme */
  private static final String BUNDLEENTRY_SCHEMA = "bundleentry";
  /** BundleEntry scheme prefix */
  private static final String BUNDLEENTRY_SCHEMA_PREFIX = BUNDLEENTRY_SCHEMA + "://";
  /** BundleEntry scheme prefix length */
  private static final int BUNDLEENTRY_SCHEMA_PREFIX_LENGTH = 
    BUNDLEENTRY_SCHEMA_PREFIX.length();
  /** Bundle suffix */
  private static final String FWK_SUFFIX = ".fwk";
  
  /**
   * Returns the path only for bundleentry URLs, and null for any other protocol or a null URL.
   */
  public static String getBundleEntry(URL bundleURL) {
    if(isBundleURL(bundleURL))
      return bundleURL.getPath();
    return null;  
  }

  public static boolean isBundleURL(URL jarURL) {
    return jarURL != null && jarURL.getProtocol().equals(BUNDLEENTRY_SCHEMA);
  }
  
  /**
   * Extract bundle id from jar URL
   * @param jarURL the jar URL
   * @return bundle id
   */
  public static int extractBundleIdFromJarURL(final URL jarURL) {
      final String path = jarURL.getPath();
      int result = -1;
      int indexOfBundleEntrySchema = path.indexOf(BUNDLEENTRY_SCHEMA_PREFIX);
      int indexOfFwkSuffix = path.indexOf(FWK_SUFFIX);
     
      if(indexOfBundleEntrySchema == -1) {
          return result;
      }
      
      final String bundleRuntimeIdString = path.substring(indexOfBundleEntrySchema + 
                                                   BUNDLEENTRY_SCHEMA_PREFIX_LENGTH,
                                                   indexOfFwkSuffix);
      try {
          result = Integer.parseInt(bundleRuntimeIdString);
      } catch (NumberFormatException e) {
      }
      return result;
  }
  
  /**
   * Extract bundle id from bundle URI
   * @param bundleURI the bundle URI
   * @return bundle id
   */
  public static int extractBundleIdFromURI(URI bundleURI) {
    int bundleId = -1;
    String host = bundleURI.getHost();
    
    // Host "42.fwk" gives 42; a host without ".fwk" or with non-numeric text gives -1.
    int fwkIndex = host.indexOf(FWK_SUFFIX);
    if(fwkIndex != -1) {
        try {
            bundleId =Integer.parseInt(host.substring(0, fwkIndex));
        }
        catch(NumberFormatException nfe) {
        }
    }
    
    return bundleId;
  }
  
  /**
   * Converts a javax.ide Version to an OSGi Version.
   * @param extVersion javax.ide Version
   * @return OSGi Version
   */
  public static Version toOsgiVersion(final javax.ide.util.Version extVersion) {
      // Components 1.2.3.4.5 give Version(1, 2, 3, "4-5"), and a single 1 gives 1.0.0 with an
      // empty qualifier. A null version or an empty array gives null.
      if(extVersion != null) {
          int[] versionAsIntArray = extVersion.toIntArray();
          if(versionAsIntArray.length > 0 ) {
              int major = versionAsIntArray[0];      
              int minor = versionAsIntArray.length > 1 ? versionAsIntArray[1] : 0;
              int micro = versionAsIntArray.length > 2 ? versionAsIntArray[2] : 0;
              StringBuilder qualifierBuilder = new StringBuilder();
              for(int i = 3; i< versionAsIntArray.length; i++) {
                  qualifierBuilder.append(versionAsIntArray[i]);
                  if(i < versionAsIntArray.length-1) {
                      qualifierBuilder.append("-");
                  }
              }
              return new Version(major, minor, micro, qualifierBuilder.toString());
          }
      } 
      return null;
  }
  
    /**
     * OSGi usually takes a text of comma-delimited values as a String. Parse
     * this String and return the discrete values in a list. Commas inside
     * double quotes do not separate values.
     *
     * @param text The String to parse. For example, "one,two".
     * @return A list with the values of the parsed String.  The above example would return
     * two entries: one entry with "one" and one entry with "two".
     */
    public static List<String> parseOSGiValues(String text) {
        // Each quote toggles comma splitting and is kept in the value. Every value is trimmed,
        // e.g. a, "b,c" ,d gives [a, "b,c", d].
        StringBuffer buffer = new StringBuffer();
        boolean ignoreNextComma = false;
        List<String> values = new ArrayList<String>();
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
            case '\"':
                ignoreNextComma = !ignoreNextComma;
                buffer.append(c);
                break;
            case ',':
                if(!ignoreNextComma) {
                    values.add(buffer.toString().trim());
                    buffer = new StringBuffer();
                } else {
                    buffer.append(c);
                }
                break;
            default:
                buffer.append(c);
            }
        }
        // The last value is always added, so empty text gives [""] and a trailing comma adds a
        // trailing empty entry.
        values.add(buffer.toString().trim());
        return values;    
    }
}
