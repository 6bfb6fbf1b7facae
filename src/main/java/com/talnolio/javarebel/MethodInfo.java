/*
 * Describes a method by access flags, an interned name-and-descriptor id, interned exception and
 * signature ids, and an optional byte size, resolving ids back to strings through ConstantFactory
 * and StringPool on each read. Equality and hashing rest on the name-and-descriptor id alone, so
 * instances that differ in access, exceptions or size are equal. toString renders a Java-like
 * declaration from the descriptor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public final class MethodInfo
{
  
  private final int access;
  private final Integer nameAndType;
  private final Integer[] exceptions;
  private final Integer signature;
  /**
   * -1 means no size was set, and toString then leaves the size out.
   */
  private int sizeBytes = -1;
  
  public MethodInfo(int access, String name, String desc, String signature, String[] exceptions)
  {
    this.nameAndType = ConstantFactory.methodIndex(name, desc);
    this.access = access;
    // Null stays null here, so a method without exceptions or a signature stores no ids.
    this.exceptions = (exceptions == null) ? null : StringPool.toIds(exceptions);
    this.signature = (signature == null) ? null : StringPool.toId(signature);
  }
  
  public MethodInfo(String name, String desc)
  {
    this(0, name, desc, null, null);
  }
  
  public MethodInfo(int access, String name, String desc)
  {
    this(access, name, desc, null, null);
  }
  
  public MethodInfo(int access, String name, String desc, String[] exceptions)
  {
    this(access, name, desc, null, exceptions);
  }
  
  public String getName()
  {
    return ConstantFactory.nameOf(nameAndType);
  }
  
  public String getDescriptor()
  {
    return ConstantFactory.descriptorOf(nameAndType);
  }
  
  public int getAccess()
  {
    return access;
  }
  
  public String[] getExceptions()
  {
    return StringPool.fromIds(exceptions);
  }
  
  public String getSignature()
  {
    return StringPool.fromId(signature);
  }
  
  public int getNameAndType()
  {
    return nameAndType;
  }
  
  public MethodInfo annotate(String className)
  {
    return MethodAnnotator.annotate(className, this);
  }
  
  public int getSizeBytes()
  {
    return sizeBytes;
  }
  
  public void setSizeBytes(int sizeBytes)
  {
    this.sizeBytes = sizeBytes;
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer(64);
    
    // Modifier.toString(0) is empty, so a method without flags starts with a space.
    buf.append(Modifier.toString(access));
    buf.append(" ");
    buf.append(TypeDescriptor.getReturnType(getDescriptor()));
    buf.append(" ");
    buf.append(getName());
    buf.append("(");
    
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(getDescriptor());
    for (int i = 0; i < args.length; i++) {
      buf.append(args[i]);
      if (i != args.length - 1)
        buf.append(", ");
    }
    buf.append(")");
    
    // Exception names follow the closing parenthesis directly, comma-separated, with no keyword in
    // between.
    String[] exceptions = getExceptions();
    if (exceptions != null) {
      for (int i = 0; i < exceptions.length; i++) {
        buf.append(exceptions[i]);
        if (i != exceptions.length - 1)
          buf.append(", ");
      }
    }
    
    if (sizeBytes != -1) {
      buf.append(" ");
      buf.append(sizeBytes);
      buf.append("b");
    }
    return buf.toString();
  }
  
  public int hashCode()
  {
    return nameAndType.hashCode();
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    
    MethodInfo other = (MethodInfo) obj;
    // Only nameAndType is compared, matching hashCode.
    if (nameAndType == null) {
      if (other.nameAndType != null)
        return false;
    } else if (!nameAndType.equals(other.nameAndType))
      return false;
    return true;
  }
}
