/*
 * Holds a log file's header fields and converts them to and from a text block framed by HEADER and
 * EOF HEADER marker lines, with one "KEY value" line per field. The no-argument constructor
 * describes the running JVM's current log, and the File constructor parses an existing file.
 * buildId joins the JVM id with both start times into a key for looking files up.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileHeader
{
  private static final String lineSeparator = System.getProperty("line.separator");
  public String version;
  public String jvmId;
  public long jvmStarted;
  public long logStarted;
  
  public LogFileHeader()
  {
    version = "2";
    jvmId = JvmInfo.JVM_ID;
    jvmStarted = NativeFlags.getJvmStarted();
    logStarted = System.currentTimeMillis();
  }
  
  public LogFileHeader(File file) throws IOException
  {
    BufferedReader br = new BufferedReader(new FileReader(file));
    try {
      readFrom(br);
    } finally {
      IoUtil.closeQuietly(br);
    }
  }
  
  private void readFrom(BufferedReader br) throws IOException
  {
    String line;
    
    boolean inside = false;
    boolean done = false;
    
    // Lines before the opening marker are skipped; fields missing from the block keep their
    // defaults, null for text and 0 for times.
    while (((line = br.readLine()) != null) && !done) {
      if (!inside) {
        if ("-------- HEADER --------".equals(line)) {
          inside = true;
        }
      } else if ("-------- EOF HEADER --------".equals(line)) {
        done = true;
      } else {
        int p = line.indexOf(' ');
        // The key keeps its trailing space: "JVM_STARTED 123" gives key "JVM_STARTED " and value
        // "123". A line with no space gives an empty key and is ignored, as are unknown keys.
        applyHeaderLine(line.substring(0, p + 1), line.substring(p + 1));
      }
    }
  }
  
  private void applyHeaderLine(String key, String value)
  {
    if ("VERSION ".equals(key))
      version = value;
    else if ("JVM_ID ".equals(key))
      jvmId = value;
    else if ("JVM_STARTED ".equals(key))
      jvmStarted = Long.parseLong(value);
    else if ("LOG_STARTED ".equals(key))
      logStarted = Long.parseLong(value);
  }
  
  public void writeTo(Writer w) throws IOException
  {
    w.write("-------- HEADER --------");
    w.write(lineSeparator);
    w.write("VERSION ");
    w.write(version);
    w.write(lineSeparator);
    w.write("JVM_ID ");
    w.write(jvmId);
    w.write(lineSeparator);
    w.write("JVM_STARTED ");
    w.write(String.valueOf(jvmStarted));
    w.write(lineSeparator);
    w.write("LOG_STARTED ");
    w.write(String.valueOf(logStarted));
    w.write(lineSeparator);
    w.write("-------- EOF HEADER --------");
    w.write(lineSeparator);
  }
  
  public String buildId()
  {
    // Each time becomes 17 digits down to milliseconds, in the local time zone.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    return jvmId + "-" + df.format(new Date(jvmStarted)) + "-" + df.format(new Date(logStarted));
  }
  
  public String toString()
  {
    try {
      StringWriter sw = new StringWriter();
      writeTo(sw);
      return sw.getBuffer().toString();
    } catch (IOException e) {
      throw ClassNameUtils.logAndRethrow(e);
    }
  }
}
