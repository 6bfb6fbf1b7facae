/*
 * Stream helpers for closing while swallowing any IOException, copying one stream into another
 * through an 8 KB buffer, and reading a whole stream into memory. None of them closes the streams
 * it is given.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil
{
  public static void closeQuietly(Closeable c)
  {
    if (c == null)
      return;
    try {
      c.close();
    } catch (IOException e) {
      // ignored
    }
  }

  public static long copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8192];
    long total = 0;
    // Only -1 means end of stream, so a read of zero bytes writes nothing and loops again; total
    // counts every byte written.
    for (int n; (n = in.read(buf)) != -1; total += n)
      out.write(buf, 0, n);
    return total;
  }

  public static byte[] toByteArray(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }
}
