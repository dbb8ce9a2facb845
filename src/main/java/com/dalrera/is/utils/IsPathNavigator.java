/*
 * Tracks browser navigation as a stack of paths on top of a fixed starting directory. The current
 * path is the last entry in the inherited mPathNavigation list, or the starting directory when the
 * list is empty. The starting directory is written to a Parcel after the superclass state and
 * restored in the same order.
 */
package com.dalrera.is.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalrera.eb.utils.PathNavigator;

public class IsPathNavigator extends PathNavigator {

  public static final Parcelable.Creator<IsPathNavigator> CREATOR = new Parcelable.Creator<IsPathNavigator>()
  {
    @Override
    public IsPathNavigator createFromParcel(final Parcel in) {
      return new IsPathNavigator(in);
    }

    @Override
    public IsPathNavigator[] newArray(final int size) {
      return new IsPathNavigator[size];
    }
  };

  private String initPath;
  
  public IsPathNavigator(String initDirectory) {
    this.initPath = initDirectory;
  }
  
  public void clearNavigation() {
    this.mPathNavigation.clear();
  }
  
  @Override
  public boolean canNavigateBack() {
    // True once at least one path has been pushed; the starting directory itself is never an
    // entry.
    return !isPathsCollectionEmpty(); 
  }
  
  @Override
  public String getCurrentPath() {
    return isPathsCollectionEmpty() ? initPath : mPathNavigation.get(mPathNavigation.size() - 1);
  }
  
  @Override
  public boolean isEmpty() {
    // Depends only on the starting directory, not on any pushed paths.
    return TextUtils.isEmpty(initPath);
  }
  
  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(initPath);
  }
  
  private IsPathNavigator(Parcel in) {
    // Reads in the order writeToParcel wrote: superclass state first, then initPath.
    super(in);
    initPath = in.readString();
  }

}
