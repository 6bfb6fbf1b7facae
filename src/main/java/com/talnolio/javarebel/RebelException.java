/*
 * Unchecked exception that carries another failure as its cause.
 */
package com.talnolio.javarebel;

public class RebelException extends RuntimeException
{
  public RebelException(Throwable cause)
  {
    super(cause);
  }
}
