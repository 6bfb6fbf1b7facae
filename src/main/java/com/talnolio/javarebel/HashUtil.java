package com.talnolio.javarebel;

import java.security.MessageDigest;

public class HashUtil
{
  /** A stable 16-digit hex hash (the first 8 bytes of SHA-1) of the key. */
  public static String hash(String key)
  {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < 8; i++) {
        sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
      }
      return sb.toString();
    } catch (Exception e) {
      throw ClassNameUtils.rethrow(e);
    }
  }
}
