/*
 * Pairs licence bytes with a signature. loadInstance deserializes a whole UserLicense from bytes,
 * and getLicenseData deserializes the inner licence bytes into a License; both go through
 * readObject.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.License;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A signed licence: the licence bytes (a serialized License) and an RSA/SHA-1 signature over them.
 */
public class UserLicense implements Serializable {
  private static final long serialVersionUID = 1L;

  private final byte[] license;
  private final byte[] signature;

  public UserLicense(byte[] license, byte[] signature) {
    this.license = license;
    this.signature = signature;
  }

  /**
   * Reads exactly one serialized object. Anything other than a UserLicense fails with
   * ClassCastException, and malformed bytes fail with an IOException.
   */
  public static UserLicense loadInstance(byte[] data) throws IOException, ClassNotFoundException {
    return (UserLicense) readObject(data);
  }

  /**
   * Returns the stored array itself, not a copy, so callers share it with this object.
   */
  public byte[] getLicense() {
    return license;
  }

  public byte[] getSignature() {
    return signature;
  }

  /**
   * The licence data held in the licence bytes.
   */
  public License getLicenseData() throws IOException, ClassNotFoundException {
    return (License) readObject(license);
  }

  /**
   * Closes the stream in finally, so it is released even when reading throws; bytes after the
   * first object are never read.
   */
  private static Object readObject(byte[] data) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }
}
