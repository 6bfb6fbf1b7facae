// Stand-in: the vendor's secondary licence-signing public key cannot be had. The modulus is the
// first 2048 bits of SHA-512("secondary public key stand-in 18.0") || SHA-512("... 18.1") || ...,
// with its top and bottom bits set (18 is the first prefix giving no factor below 200000); nobody
// knows its factors, so no private key exists and no licence verifies against it.
package com.talnolio.licensing;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class SecondaryPublicKey {
  private static final BigInteger MODULUS = new BigInteger(
      "bc8695606af651ac511759cc8fa82a46cedbe9679c051a6876d98d6285f1b068c9d1c26471384732e800cd0758235581"
    + "3ee69a134ea88ab7db18890688ad98070381827a9d6e417c75e325d38c3e868f76781ed621b84774fb3507e656312bd1"
    + "4e50bd38ed4e3ad76be6cc7f3411e044ab8395883bc8fcf33623e1ea7d5cfb677b294b321346e011dc88f2fde40642f1"
    + "5cff9922c836119c0653d6f30d998de6769c10a22fe064b780afb2ddc1efbad868b6f55676cd3af8c184432ddd367547"
    + "8150e98669893d8c52f4f4e760249ddd2bded74d150a46716e191a7bbf5e12a667072202692bade64f365123b5700a77"
    + "6bbd0ffd5ac28f6b34f3cafbc2ae8db5", 16);

  public static RSAKeyParameters getKeyParameters() {
    return new RSAKeyParameters(false, MODULUS, BigInteger.valueOf(65537));
  }
}
