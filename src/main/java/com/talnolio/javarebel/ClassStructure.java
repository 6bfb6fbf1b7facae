package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shape of one class version: its name, superclass, interfaces and the access flags of its
 * declared fields and methods, keyed by name and descriptor.
 */
public class ClassStructure {

  String name;
  String superName;
  String[] interfaces = new String[0];
  final Map fields = new LinkedHashMap();
  final Map methods = new LinkedHashMap();

  /** The structure of class file bytes. */
  static ClassStructure of(byte[] bytes) {
    ClassMetadata meta = new ClassMetadata();
    new ClassReader(bytes).accept(new ClassVisitorAdapter(meta, null), ClassReader.SKIP_CODE);
    return meta.getStructure();
  }

  static String key(String name, String desc) {
    return name + ' ' + desc;
  }

  /** True when the superclass or the interfaces differ from the other version's. */
  public boolean isHierarchyChanged(ClassStructure other) {
    return !String.valueOf(superName).equals(String.valueOf(other.superName))
      || !Arrays.asList(interfaces).equals(Arrays.asList(other.interfaces));
  }

  /** Access flags of the field, or null when it is not declared. */
  public Integer findField(String name, String desc) {
    return (Integer) fields.get(key(name, desc));
  }

  /** Access flags of the method, or null when it is not declared. */
  public Integer findMethod(String name, String desc) {
    return (Integer) methods.get(key(name, desc));
  }
}
