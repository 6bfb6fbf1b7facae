/*
 * Tests how FallbackLicenses reads and deletes a fallbacks.lic file kept in the agent home and in
 * a second fallback directory, and that random signatures fail both key checks. Each test points
 * user.home and java.io.tmpdir into a temporary folder and restores them afterwards, so both
 * directories are expected to lie under that folder. The files use the layout that write produces:
 * an int count, then for each licence an int length and the licence's Java serialization.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FallbackLicensesTest {
  @TempDir Path tmp;
  private String home, tmpdir;

  @BeforeEach
  void dirs() {
    // setProperty returns the previous value, which is kept so that restore can put it back.
    home = System.setProperty("user.home", tmp.resolve("home").toString());
    tmpdir = System.setProperty("java.io.tmpdir", tmp.resolve("tmp").toString());
  }

  @AfterEach
  void restore() {
    System.setProperty("user.home", home);
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  private static byte[] serialize(Object o) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(b)) {
      out.writeObject(o);
    }
    return b.toByteArray();
  }

  private static UserLicense license(String user, byte[] signature) throws Exception {
    // A licence is the serialized License for user, type "evaluation", source "file" and a null
    // fourth argument, paired with the given signature bytes.
    return new UserLicense(serialize(new License(user, "evaluation", "file", null)), signature);
  }

  private static void write(File dir, UserLicense... licenses) throws Exception {
    // Counted, length-prefixed records: for two licences that is a 4-byte count, then for each
    // licence a 4-byte length followed by that many bytes.
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "fallbacks.lic")))) {
      out.writeInt(licenses.length);
      for (UserLicense l : licenses) {
        byte[] b = serialize(l);
        out.writeInt(b.length);
        out.write(b);
      }
    }
  }

  @Test
  void readsTheHomeCopyElseTheSecondDirectory() throws Exception {
    // The home copy is read, and both licences come back in file order, each with its own
    // signature.
    write(RebelHome.getHomeDir(), license("ann", new byte[] {1}), license("bob", new byte[] {2}));
    UserLicense[] read = FallbackLicenses.getLicenses();
    assertEquals(2, read.length);
    assertEquals("bob", read[1].getLicenseData().getUserId());
    assertArrayEquals(new byte[] {2}, read[1].getSignature());

    // Once the home copy is deleted, the licences come from the second directory's file.
    new File(RebelHome.getHomeDir(), "fallbacks.lic").delete();
    write(RebelHome.getFallbackDir(), license("cid", new byte[0]));
    assertEquals("cid", FallbackLicenses.getLicenses()[0].getLicenseData().getUserId());
  }

  @Test
  void savingNullDeletesBothCopies() throws Exception {
    // Called with no licences, write makes files that hold only a zero count, which is enough to
    // test deletion.
    write(RebelHome.getHomeDir());
    write(RebelHome.getFallbackDir());
    FallbackLicenses.saveFallbackLicenses(null);
    assertFalse(new File(RebelHome.getHomeDir(), "fallbacks.lic").exists());
    assertFalse(new File(RebelHome.getFallbackDir(), "fallbacks.lic").exists());
  }

  @Test
  void noLicenceVerifies() throws Exception {
    Random r = new Random(1);
    // Empty, one-byte and around-256-byte signatures are filled from a fixed seed, so every run
    // uses the same bytes; none may pass either key.
    for (int len : new int[] {0, 1, 255, 256, 257}) {
      byte[] sig = new byte[len];
      r.nextBytes(sig);
      UserLicense l = license("ann", sig);
      assertFalse(FallbackLicenses.verifyWithPrimaryKey(l));
      assertFalse(FallbackLicenses.verifyWithSecondaryKey(l));
    }
  }

  @Test
  void statsReportCarriesTheLoadedLicence() throws Exception {
    write(RebelHome.getHomeDir(), license("ann", new byte[0]));
    // A StatsReport built from the licence read back from the file reports its user, type and
    // source as fields, and "perpetual" as valid-until.
    Map fields = new StatsReport(FallbackLicenses.getLicenses()[0].getLicenseData()).getFields();
    assertEquals("ann", fields.get("uid"));
    assertEquals("evaluation", fields.get("license-type"));
    assertEquals("file", fields.get("license-source"));
    assertEquals("perpetual", fields.get("valid-until"));
  }
}
