/*
 * Stores and reads a file named fallbacks.lic that holds signed user licenses, trying the
 * RebelHome home directory first and its fallback directory second, and checks a license's
 * signature against one of two RSA public keys. getLicenses reads the file, while
 * saveFallbackLicenses writes raw bytes or, given null, deletes the file. The reader expects a
 * count followed by that many length-prefixed serialized licenses, so the saved bytes must already
 * be in that layout.
 */
package com.talnolio.javarebel;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.PrimaryPublicKey;
import com.talnolio.licensing.SecondaryPublicKey;
import com.talnolio.licensing.UserLicense;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * LM keeps copies of fallback licenses at filesystem.
 */
public class FallbackLicenses
{
  private static final Logger log = LoggerFactory.getLogger("Licensing");
  
  public static UserLicense[] getLicenses()
  {
    UserLicense[] licenses = loadFallbackLicenses();
    
    return licenses;
  }
  
  /**
   * Tries to load fallback user licenses either from the user home dir or the second directory.
   * 
   * @return array of UserLicenses if possible, null otherwise
   */
  private static UserLicense[] loadFallbackLicenses()
  {
    // Any exception at the first location, such as a missing file or a bad record, moves the read
    // to the second location; the caller gets null only when both fail.
    try {
      File dir = RebelHome.getHomeDir();
      File file = new File(dir, "fallbacks.lic");
      return readLicenses(file);
    } catch (Exception e) {
      try {
        File dir = RebelHome.getFallbackDir();
        File file = new File(dir, "fallbacks.lic");
        return readLicenses(file);
      } catch (Exception e2) {
        return null;
      }
    }
  }
  
  private static UserLicense[] readLicenses(File file) throws IOException, ClassNotFoundException
  {
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(new FileInputStream(file));
      
      // Layout: a big-endian int count, then for each license a big-endian int length and that
      // many bytes. A truncated file throws EOFException, which the caller treats as a failed
      // location.
      int licCount = dis.readInt();
      UserLicense[] licenses = new UserLicense[licCount];
      
      for (int i = 0; i < licCount; i++) {
        byte[] buf = new byte[dis.readInt()];
        dis.readFully(buf);
        
        licenses[i] = UserLicense.loadInstance(buf); //throws ClassNotFoundException
      }
      
      log.info("Fallback licenses file [license manager]: " + file);
      return licenses;
    } finally {
      IoUtil.closeQuietly(dis);
    }
  }
  
  /**
   * (De-)saves fallback licenses. If null is given then deletes the files.
   */
  public static void saveFallbackLicenses(byte[] data)
  {
    try {
      File dir = RebelHome.getHomeDir();
      File file = new File(dir, "fallbacks.lic");
      writeLicenseFile(data, file);
      // Given null, the home file is deleted and this throw makes the fallback directory get
      // cleaned too. Given data, the second location is used only when writing the first one
      // fails.
      if (data == null) {
        // Need to delete widely scattered fallback files
        throw new IOException("Deleting fallbacks under user home dir!");
      }
    } catch (IOException e) {
      try {
        File dir = RebelHome.getFallbackDir();
        File file = new File(dir, "fallbacks.lic");
        writeLicenseFile(data, file);
      } catch (IOException e2) {
        log.warn("Cannot write fallback licenses file (a): " + e);
        log.warn("Cannot write fallback licenses file (b): " + e2);
      }
    }
  }
  
  private static void writeLicenseFile(byte[] data, File file) throws IOException
  {
    if (data == null) {
      if (file.exists())
        file.delete();
    } else {
      
      OutputStream os = new FileOutputStream(file);
      try {
        os.write(data);
        log.info("Writing fallback licenses file: {}", file);
      } finally {
        os.close();
      }
    }
  }
  
  public static boolean verifyWithPrimaryKey(UserLicense license) throws Exception
  {
    return verifyLicense(PrimaryPublicKey.getKeyParameters(), license);
  }
  
  public static boolean verifyWithSecondaryKey(UserLicense license) throws Exception
  {
    return verifyLicense(SecondaryPublicKey.getKeyParameters(), license);
  }
  
  public static boolean verifyLicense(RSAKeyParameters publicKey, UserLicense license) throws Exception
  {
    // init(false, ...) puts the signer in verification mode, so only the public key is needed; the
    // signature is checked over a SHA-1 digest of the license bytes.
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, publicKey);
    signer.update(license.getLicense(), 0, license.getLicense().length);
    return signer.verifySignature(license.getSignature());
  }
  
}
