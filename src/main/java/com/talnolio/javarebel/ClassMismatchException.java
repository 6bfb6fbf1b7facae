package com.talnolio.javarebel;

/**
 * The visited class bytes declare another name than the one requested.
 */
public class ClassMismatchException extends RuntimeException {

  private final String wrongName;

  public ClassMismatchException(String expectedName, String wrongName) {
    super("Expected '" + expectedName + "' but found '" + wrongName + "'");
    this.wrongName = wrongName;
  }

  public String getWrongName() {
    return wrongName;
  }
}
