/*
 * Declares a Parcelable list of IImage items that takes a ContentResolver in open and has close
 * and deactivate calls. Items can be fetched, located, counted and removed by position, by object
 * or by Uri, and bucket ids come back as a String-to-String map.
 */
package com.peldatia.utillity.imageeditor;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public abstract interface IImageList extends Parcelable
{
  public abstract void open(ContentResolver resolver);
  public abstract void close();
  public abstract void deactivate();

  public abstract void checkThumbnail(int index) throws IOException;

  public abstract IImage getImageAt(int position);

  public abstract int getCount();

  public abstract boolean isEmpty();

  public abstract boolean removeImageAt(int index);

  public abstract boolean removeImage(IImage image);

  public abstract IImage getImageForUri(Uri uri);

  public abstract int getImageIndex(IImage image);

  public abstract HashMap<String, String> getBucketIds();

}
