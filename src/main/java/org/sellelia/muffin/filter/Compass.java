/*
 * Makes a new CompassFilter on each createFilter call and passes it the Prefs last given to
 * setPrefs; setManager, viewPrefs and shutdown do nothing.
 */
package org.sellelia.muffin.filter;

import org.sellelia.muffin.Filter;
import org.sellelia.muffin.FilterFactory;
import org.sellelia.muffin.FilterManager;
import org.sellelia.muffin.Prefs;

/**
 * Filter factory that makes the CompassFilter of each connection.
 */
public class Compass implements FilterFactory {

  protected Prefs prefs = null;

  public void setManager(FilterManager manager){
  }

  public void setPrefs(Prefs prefs){
    this.prefs = prefs;
  }

  public Prefs getPrefs(){
    return this.prefs;
  }

  public void viewPrefs(){
  }

  public Filter createFilter(){
    Filter f = new CompassFilter();
    // Each filter is handed the factory's current Prefs reference, which stays null until setPrefs
    // is called.
    f.setPrefs(this.prefs);
    return f;
  }

  public void shutdown() {
  }

}
