package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamUtil
{
  /** Reads the stream to its end and closes it; an IOException is thrown unchecked. */
  public static byte[] readBytes(InputStream in)
  {
    try {
      return IoUtil.toByteArray(in);
    } catch (IOException e) {
      throw ClassNameUtils.rethrow(e);
    } finally {
      IoUtil.closeQuietly(in);
    }
  }

  public static URL toUrl(File file)
  {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw ClassNameUtils.rethrow(e);
    }
  }
}
