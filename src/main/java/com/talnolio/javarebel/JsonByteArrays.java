/*
 * Reads byte arrays that json-simple objects store as JSON arrays of numbers, and returns them as
 * raw bytes, as strings decoded with the platform default charset, or as Long values parsed from
 * the decoded text. Parsing goes through the array's printed form, so each element must print as a
 * decimal integer from -128 to 127.
 */
package com.talnolio.javarebel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JsonByteArrays
{
  private static final Logger log = LoggerFactory.getLogger("Licensing");
  
  public static String getString(JSONObject obj, String key)
  {
    JSONArray array = (JSONArray) obj.get(key);
    return new String(toBytes(array));
  }
  
  public static byte[] getBytes(JSONObject obj, String key)
  {
    JSONArray array = (JSONArray) obj.get(key);
    if (array == null) {
      return null;
    }
    return toBytes(array);
  }
  
  public static Long getLong(JSONObject obj, String key)
  {
    byte[] bytes = getBytes(obj, key);
    if (bytes != null) {
      // The bytes hold the number's decimal digits, e.g. [52,50] decodes to "42" and gives 42;
      // non-numeric text throws NumberFormatException.
      return Long.valueOf(new String(bytes));
    }
    return null;
  }
  
  /**
   * Parses the array's string form "[1,2,...]" into bytes.
   * Elements that cannot be parsed are logged and left as 0.
   */
  public static byte[] toBytes(JSONArray array)
  {
    if (array.size() == 0)
      return new byte[0];
    
    String json = array.toString();
    
    if (json == null)
      return new byte[0];
    
    if (json.startsWith("[")) {
      json = json.substring(1);
    }
    if (json.endsWith("]")) {
      json = json.substring(0, json.length() - 1);
    }
    
    // Tokens are not trimmed, so an element with spaces, or one out of range such as 200, fails
    // parseByte and stays 0.
    String[] tokens = json.split(",");
    byte[] bytes = new byte[tokens.length];
    
    for (int i = 0; i < tokens.length; i++) {
      try {
        bytes[i] = Byte.parseByte(tokens[i]);
      } catch (NumberFormatException e) {
        log.warn("Unable to parse JSON byte array. Invalid element " + tokens[i]);
        log.warn("Input string was " + json);
      }
    }
    return bytes;
  }
  
  public static byte[] parseBytes(String json)
  {
    // Unlike toBytes, "[]" is not short-circuited: it becomes one empty token that fails to parse,
    // so the result is a single 0 byte.
    if (json == null)
      return new byte[0];
    
    if (json.startsWith("[")) {
      json = json.substring(1);
    }
    if (json.endsWith("]")) {
      json = json.substring(0, json.length() - 1);
    }
    
    String[] tokens = json.split(",");
    byte[] bytes = new byte[tokens.length];
    
    for (int i = 0; i < tokens.length; i++) {
      try {
        bytes[i] = Byte.parseByte(tokens[i]);
      } catch (NumberFormatException e) {
        log.warn("Unable to parse JSON byte array. Invalid element " + tokens[i]);
        log.warn("Input string was " + json);
      }
    }
    return bytes;
  }
}
