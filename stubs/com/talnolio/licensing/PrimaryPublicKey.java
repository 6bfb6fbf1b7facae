// Stand-in: the vendor's primary licence-signing public key cannot be had. The modulus is the
// first 2048 bits of SHA-512("primary public key stand-in 0") || SHA-512("... 1") || ..., with its
// top and bottom bits set; nobody knows its factors, so no private key exists and no licence
// verifies against it.
package com.talnolio.licensing;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class PrimaryPublicKey {
  private static final BigInteger MODULUS = new BigInteger(
      "bb1d85d1eccd97b0717da8920594e981e1b65b2a97af4aecff287bf6128d9dc8ac8931de197432e9ba2f61bc73baf33d"
    + "9ecd7ea72b742871d44ae96edf609071725af289fdfff47c07cee2485b891d94b2d7c5a7c2731ba24345e30c953fea36"
    + "bf70068296341e273e33a88ad0018e81c90ea843119232ca016802f914a0773e4a85f4a2d8069a1770222783d57c3f9f"
    + "259e562eca4fbe354a9b0791146cdeac7ce577008899d1c0c96a50c49e35c8bc5c1431e774e124ccdec2852565c5fca1"
    + "8157ee17435f1c43829b02f30092e8ae6890c4c0fa25e990d314d1feb1636fbd93165f57916869de2979c18b3121f5c2"
    + "64c738aac7abb128f6a894ed30b362bb", 16);

  public static RSAKeyParameters getKeyParameters() {
    return new RSAKeyParameters(false, MODULUS, BigInteger.valueOf(65537));
  }
}
