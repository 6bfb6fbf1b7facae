/*
 * Keeps the values of added fields in one name-keyed map that only `get` and `set` touch, both
 * under the holder's monitor, so a write from one thread is seen by later reads on any thread. The
 * typed getters read through `get`, cast to the matching wrapper and unbox, turning an absent name
 * into false or zero. The typed setters box through `valueOf` and store through `set`.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of fields that a reloaded class version added, by name. There is one per instance
 * (__JR_FIELDS__) and one per class (__JR_STATIC_FIELDS__). A field never set reads as its
 * default value.
 */
public class StaticFieldsHolder {

  /**
   * Raw map from field name to boxed value; a name is present only after some set call for it.
   */
  private final Map values = new HashMap();

  /**
   * Returns null both for a name never set and for one set to null, so callers cannot tell the two
   * apart.
   */
  public synchronized Object get(String name) {
    return values.get(name);
  }

  public synchronized void set(String name, Object value) {
    values.put(name, value);
  }

  public boolean getBoolean(String name) {
    Object v = get(name);
    // The cast assumes the name was stored by the matching setter; for example, `setInt("x", 1)`
    // followed by `getBoolean("x")` throws `ClassCastException`, and the same holds for every
    // typed getter below.
    return v != null && ((Boolean) v).booleanValue();
  }

  public char getChar(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Character) v).charValue();
  }

  public byte getByte(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Byte) v).byteValue();
  }

  public short getShort(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Short) v).shortValue();
  }

  public int getInt(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Integer) v).intValue();
  }

  public float getFloat(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Float) v).floatValue();
  }

  public long getLong(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Long) v).longValue();
  }

  public double getDouble(String name) {
    Object v = get(name);
    return v == null ? 0 : ((Double) v).doubleValue();
  }

  /**
   * `setBoolean(name, false)` stores `Boolean.FALSE`, so the name becomes present yet still reads
   * as false, like an unset one.
   */
  public void setBoolean(String name, boolean value) {
    set(name, Boolean.valueOf(value));
  }

  public void setChar(String name, char value) {
    set(name, Character.valueOf(value));
  }

  public void setByte(String name, byte value) {
    set(name, Byte.valueOf(value));
  }

  public void setShort(String name, short value) {
    set(name, Short.valueOf(value));
  }

  public void setInt(String name, int value) {
    set(name, Integer.valueOf(value));
  }

  public void setFloat(String name, float value) {
    set(name, Float.valueOf(value));
  }

  public void setLong(String name, long value) {
    set(name, Long.valueOf(value));
  }

  public void setDouble(String name, double value) {
    set(name, Double.valueOf(value));
  }
}
