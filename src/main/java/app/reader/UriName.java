/*
 * Immutable pair of a Uri and a name string.
 */
package app.reader;

import android.net.Uri;

public final class UriName {

  public final String name;
  public final Uri uri;

  public UriName(Uri uri, String name) {
    this.uri = uri;
    this.name = name;
  }
}
