package com.ellefen.ddhybridutil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file loaded as a resource beside a class.
 */
public class ResourceProperties
{
  private final Class<?> anchor;
  private final String resourceName;

  public ResourceProperties(Class<?> anchor, String resourceName)
  {
    this.anchor = anchor;
    this.resourceName = resourceName;
  }

  /**
   * @throws FileNotFoundException if there is no such resource
   */
  public Properties load()
    throws IOException
  {
    // A relative name is looked up in the anchor class's package, and a null stream means there is
    // no such resource. So the missing file is reported here as FileNotFoundException rather than
    // failing later inside Properties.load.
    InputStream in = anchor.getResourceAsStream(resourceName);
    if (in == null) {
      throw new FileNotFoundException(resourceName);
    }
    try {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    } finally {
      // The stream is closed whether load returns or throws.
      in.close();
    }
  }
}
