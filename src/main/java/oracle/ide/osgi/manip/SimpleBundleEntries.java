package oracle.ide.osgi.manip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SimpleBundleEntries is a static, synchronized object cache which 
 * stores, for each given Installation Directory, the SimpleBundleEntriesList 
 * with the details of every bundle defined for that Installation Directory.
 */
public class SimpleBundleEntries
{
  //List of SimpleBundleEntriesList's. There is, per Installation Directory,
  //a list of Simple Bundle Entry's for each bundle contained
  //in that IDE installation.  The installation directory is the
  //URL of the IDE installation's base directory.
  //The value of the map gets to the each installation sources bundle entries.
  private static Map<URL, SimpleBundleEntriesList> s_bundleEntries = 
    Collections.synchronizedMap(new HashMap<URL, SimpleBundleEntriesList>());

  /**
   * No instances. All state is in the static map.
   */
  private SimpleBundleEntries()
  {
  }

  /**
   * Get the list of all the Simple Bundle Entries for the given 
   * JDeveloper Installation Directory, loading it if it is not cached yet.
   */
  public static SimpleBundleEntriesList 
    getOrLoadSimpleBundleEntriesList(URL jdevInstallationDirectory)
      throws FileNotFoundException, IOException 
  {
    if (jdevInstallationDirectory == null )
    {
      throw
        new NullPointerException("jdevInstallationDirectory passed in " +
            "to SimpleBundleEntries.getOrLoadSimpleBundleEntriesList() " +
            "was null" );
    }
    
    // This is the same lock Collections.synchronizedMap uses internally, so no other thread can
    // insert between containsKey and the load. Each directory is loaded at most once.
    synchronized(s_bundleEntries)
    {
      if (!s_bundleEntries.containsKey(jdevInstallationDirectory))
      {
        return loadSimpleBundleEntriesList(jdevInstallationDirectory);
      }
      else
      {
        // May return null. An installation whose source is empty is stored as a null value, and
        // containsKey still reports it, so it is never reloaded here.
        return s_bundleEntries.get(jdevInstallationDirectory);
      }
    }
  }

  /**
   * Place a new list of Simple Bundle Entries into the cache for the given 
   * JDeveloper Installation Directory.
   */
  public static SimpleBundleEntriesList 
    loadSimpleBundleEntriesList(URL jdevInstallationDirectory) 
      throws FileNotFoundException, IOException 
  {
    if (jdevInstallationDirectory == null )
    {
      throw
        new NullPointerException("jdevInstallationDirectory passed in " +
             "to SimpleBundleEntries.getOrLoadSimpleBundleEntriesList() " +
             "was null" );
    }

    // Reentrant. When called from getOrLoadSimpleBundleEntriesList the lock is already held.
    synchronized(s_bundleEntries)
    {
      SimpleBundleEntriesList list = new 
        SimpleBundleEntriesList(jdevInstallationDirectory);

      if (!list.isEmpty())
        list.load();
      else
        list = null;

      // Replaces any earlier list for this directory. Callers still holding the old list keep a
      // separate instance that no longer matches the cache.
      s_bundleEntries.put(jdevInstallationDirectory, list);

      // Returns the value just stored, which is null when the source was empty.
      return s_bundleEntries.get(jdevInstallationDirectory);
    }
  }

  /**
   * Return the SimpleBundleEntriesList contained within this cache
   * for a given JDeveloper Installation Directory
   */
  public static SimpleBundleEntriesList 
    getSimpleBundleEntriesList(URL jdevInstallationDirectory)
  {
      if( jdevInstallationDirectory == null )
      {
        throw new NullPointerException("jdevInstallationDirectory passed "
            + "in to SimpleBundleEntries.getSimpleBundleEntriesList() "
            + "was null");
      }

      // Never loads. Returns null both for a directory not yet loaded and for one cached as empty.
      return s_bundleEntries.get(jdevInstallationDirectory);
  }
  
  public static boolean contains(URL jdevInstallationDirectory)
  {
    boolean containsKey ;
    // The result can be stale as soon as the lock is released. A following get or load still has
    // to cope with the key having changed.
    synchronized (s_bundleEntries)
    {
      containsKey = s_bundleEntries.containsKey(jdevInstallationDirectory);
    }
    return containsKey;
  }
}
