package oracle.ide.osgi.manip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ide.net.URLFactory;
import oracle.ide.osgi.boot.api.BundlesInfoUtil;

/**
 * Class that contains the list of Simple Bundle Entry's for a 
 * given JDeveloper installation.
 */
public class SimpleBundleEntriesList 
  implements Iterable<SimpleBundleEntry>
{
  /**
   * All bundle lines live in the installation source. This class keeps no copy, and every accessor
   * builds new SimpleBundleEntry objects from it.
   */
  private BundlesInfoUtil.InstallationSource m_installationSource;

  /**
   * Constructor that takes in the URL of the JDeveloper Installation
   * whose bundle list this class represents.  
   */
  SimpleBundleEntriesList( URL installationDirectory )
  {
    // construct us an installation source 
    m_installationSource = 
      BundlesInfoUtil.InstallationSource.create( installationDirectory.getPath() );
  }
  
  /**
   * Returns true if the installation source of this simple bundle entry
   * list is empty.
   */  
  boolean isEmpty()
  {
    return m_installationSource.isEmpty();
  }

  /**
   * Method to load this list class with the list of bundles
   * defined by the installation source.
   * 
   * @throws FileNotFoundException
   * @throws IOException
   */
   public synchronized void load() 
    throws FileNotFoundException, IOException
  {
    // Synchronized on this list, so two threads cannot run the source's load at the same time
    // through this object.
    m_installationSource.load();
  }

  /**
   * Returns a list of all the bundles of the installation source,
   * loading it first if necessary.
   */
  public List<SimpleBundleEntry> getBundleEntries()
  {
    if( !isLoaded() )
    {
      // A load failure is thrown, as size and iterator do for a list that isn't loaded.
      try
      {
        load();
      }
      catch (Exception e)
      {
        throw new IllegalStateException("the list of bundles could not be loaded", e);
      }
    }

    // The entries are new objects on every call. Editing them does not change the source; use add
    // and then save to persist a change.
    List<SimpleBundleEntry> simpleBundleEntries = 
      new LinkedList<SimpleBundleEntry>();

    Collection<String> allBundleInfoData = m_installationSource.getAllSources();
    
    // turn each bundle info line into a SimpleBundleEntry
    
    for( String bundleInfoDatum : allBundleInfoData )
    {
       SimpleBundleEntry sbe = SimpleBundleEntry.create(bundleInfoDatum, 
         m_installationSource.getConfigurationDirectoryPath());
       simpleBundleEntries.add(sbe);
    }

    // Read-only wrapper. add or remove on the returned list throws UnsupportedOperationException.
    return Collections.unmodifiableList( simpleBundleEntries );
  }
  
  /**
   * Returns the {@link BundlesInfoUtil.InstallationSource source} of this list.
   */
  public BundlesInfoUtil.InstallationSource getInstallationSource()
  {
    return m_installationSource;
  }

  /** 
   * Returns true if this SimpleBundleEntry List is loaded 
   */
  public boolean isLoaded()
  {
    return m_installationSource.isLoaded();
  }

 /**
  * Determines if this bundle list contains an entry for the 
  * passed in bundle symbolic name.
  */
  public boolean contains( String bundleSymbolicName )
  {
    // check that this bundle is in our list
    return m_installationSource.find( bundleSymbolicName) != null;
  }
  
 /**
  * Finds the {@link SimpleBundleEntry}  in the collection for the 
  * passed in bundle symbolic name. Returns null if the bundle Symbolic Name
  * doesn't exist in the collection. 
  */
  
  public SimpleBundleEntry find( String bundleSymbolicName )
  {
    // Unlike size and iterator, find does not require the list to be loaded.
    String bundleInfoDatum = m_installationSource.find( bundleSymbolicName );
    // Each call creates a new entry. Two finds for the same name return equal but distinct
    // objects.
    return bundleInfoDatum != null ? 
      SimpleBundleEntry.create( bundleInfoDatum, 
      m_installationSource.getConfigurationDirectoryPath() ) : null ;
  }
  
 /** 
  * Returns the number of elements in this list.
  * Throws an illegal state exception for a list that has not been loaded.  
  */  
  public int size()
  {
    // Unlike getBundleEntries, size does not load on demand. It throws instead.
    if( isLoaded() )
    {
      return m_installationSource.size();
    }
    else
    {
      throw new IllegalStateException
      ("trying to get the size of the list" +
       " of bundles while the list of bundles isn't loaded");
    }
  }
  
  /**
   * Returns a SimpleBundleEntry iterator.
   * Throws an illegal state exception for a list that has not been loaded. 
   */
  @Override
  public synchronized Iterator<SimpleBundleEntry> iterator()
  {
    if( isLoaded() )
    {  
      Collection<String> bundleInfoData = 
        m_installationSource.getAllSources();

      Collection<SimpleBundleEntry> simpleBundleEntries = 
        new ArrayList<SimpleBundleEntry>(m_installationSource.size());
      
      for(String bundleInfoDatum : bundleInfoData ) {
        
       simpleBundleEntries.add(SimpleBundleEntry.create(bundleInfoDatum, 
          m_installationSource.getConfigurationDirectoryPath()));
      }
      
      // Iterates over a snapshot. Removing through this iterator changes only the copy, not the
      // source.
      return simpleBundleEntries.iterator();  
    }
    else
    {
      throw new IllegalStateException
         ("trying to get an itertor to the list" 
            + " of bundles while the list of bundles isn't loaded");
    }
  }
  
  /**
   * Adds the passed in bundle to the bundles list. If the bundle already 
   * exists, the original bundle gets replaced with the passed in bundle.
   *  
   * @param bundle SimpleBundleEntry 
   * @return false if the bundle contains null, true if added successfully 
   */
  public boolean add(SimpleBundleEntry bundle)
  {
    // Not loaded throws. Loaded but invalid returns false without touching the source.
    if( isLoaded() )
    {
      if( SimpleBundleEntry.isValid( bundle ) )
      {
        // Removing by name first makes the add replace any existing entry with this symbolic name,
        // whatever its version.
        m_installationSource.removeByName( bundle.getBundleSymbolicName() );
        
        // Add the bundle to the EDT installation source.
        
        m_installationSource.add( 
          bundle.toBundleInfoFormat( 
            URLFactory.newURL(m_installationSource.getConfigurationDirectoryPath())), 
            BundlesInfoUtil.InstallationSource.INSTALL_TYPE.EDT );
        // The change lives only in the installation source in memory until save is called.
        return true;
      }
    }
    else
    {
      // throw an IllegalState Exception
      throw new IllegalStateException( 
      "trying to add bundle " + bundle.getBundleSymbolicName()
        + " to a while the list of bundles isn't loaded");
    }
    
    return false;
  }
  /**
   * Saves the changes of the installation source.
   * @throws IOException 
   */
  public void save() throws IOException
  {
    // Does nothing, with no exception, when the list is not loaded.
    if(  isLoaded() )
    { // only call save when you are loaded.
      m_installationSource.saveChanges();
    }
  }
  
  /**
   * Save to the installation source of the specific type.
   * 
   * @param type INSTALL_TYPE type to save to.
   * 
   */
  public void save( BundlesInfoUtil.InstallationSource.INSTALL_TYPE type) 
  {
    if( isLoaded() )
    {  
      m_installationSource.save( type );
    }
  }

 /**
  * Deletes the installation source of the given type.
  */
  public boolean delete( BundlesInfoUtil.InstallationSource.INSTALL_TYPE type)

  {
    // Does not check isLoaded.
    return m_installationSource.delete( type );
  }
  
}
