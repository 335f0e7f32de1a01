/*
 * Returns a readable stream for a named image; opening may throw IOException.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import java.io.IOException;
import java.io.InputStream;

public interface IImageStreamProvider
{
  InputStream Get(String name) throws IOException;
}
