package com.talnolio.javarebel;

/**
 * The declared members of the class being transformed, filled by ClassVisitorAdapter and read by
 * the visitors after it in the same chain.
 */
public class ClassMetadata {

  private final ClassStructure structure = new ClassStructure();

  /** Access flags of the field, or null when the class does not declare it. */
  public Integer findField(String name, String desc) {
    return structure.findField(name, desc);
  }

  public ClassStructure getStructure() {
    return structure;
  }
}
