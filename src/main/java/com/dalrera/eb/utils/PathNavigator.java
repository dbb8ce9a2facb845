/*
 * Keeps a stack of visited paths whose last entry is the current path: addPath pushes, and
 * removeLastPath pops but never below one entry. The list is written to and read from a Parcel as
 * a string array, so the whole history can be restored.
 */
package com.dalrera.eb.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathNavigator implements Parcelable
{
  /**
   * Key used to retain the path navigator
   */
  public static final String RETAIN_PATH_NAVIGATOR = "RETAIN_RETAIN_PATH_NAVIGATORPATH";
  public static final Parcelable.Creator<PathNavigator> CREATOR = new Parcelable.Creator<PathNavigator>()
  {
    @Override
    public PathNavigator createFromParcel(final Parcel in) {
      // Reads the string array in the same form writeToParcel wrote it.
      return new PathNavigator(in);
    }

    @Override
    public PathNavigator[] newArray(final int size) {
      return new PathNavigator[size];
    }
  };
  protected List<String> mPathNavigation;

  // Parcelable --------------------------------------------------------------------------------------------------------

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel out, final int flags) {
    String[] pathsArray = new String[mPathNavigation.size()];
    mPathNavigation.toArray(pathsArray);
    out.writeStringArray(pathsArray);
  }

  protected PathNavigator(final Parcel in) {
    String[] pathsArray = in.createStringArray();
    // Copied into an ArrayList because the Arrays.asList view is fixed-size and addPath and
    // removeLastPath must resize it.
    mPathNavigation = new ArrayList<String>(Arrays.asList(pathsArray));
  }

  public PathNavigator() {
    mPathNavigation = new ArrayList<String>(15);
  }

  public void addPath(String path) {
    mPathNavigation.add(path);
  }

  public boolean removeLastPath() {
    boolean ret = false;
    // Needs at least two entries, so the first path is never removed; with one or none this
    // returns false.
    if (canNavigateBack()) {
      mPathNavigation.remove(mPathNavigation.size() - 1);
      ret = true;
    }
    return ret;
  }

  public boolean canNavigateBack() {
    return mPathNavigation != null && mPathNavigation.size() > 1;
  }

  /**
   * Get last used current path
   */
  public String getCurrentPath() {
    // Null when no path has been added yet.
    return isPathsCollectionEmpty() ? null : mPathNavigation.get(mPathNavigation.size() - 1);
  }

  public boolean isEmpty() {
    return isPathsCollectionEmpty();
  }

  public int size() {
    return isEmpty() ? 0 : mPathNavigation.size();
  }

  protected boolean isPathsCollectionEmpty() {
    return mPathNavigation == null || mPathNavigation.isEmpty();
  }
}
