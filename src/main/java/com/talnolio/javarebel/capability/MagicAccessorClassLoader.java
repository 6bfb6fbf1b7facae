/*
 * Class loader that defines the generated test class from MagicAccessorTest's bytes when that one
 * name is requested, and leaves every other name to the standard lookup.
 */
package com.talnolio.javarebel.capability;

final class MagicAccessorClassLoader extends ClassLoader
{

  MagicAccessorClassLoader(ClassLoader parent)
  {
    super(parent);
  }

  @Override
  public Class findClass(String name) throws ClassNotFoundException
  {
    if ("com.talnolio.javarebel.MagicAccessorTestClass".equals(name))
    {
      final byte[] bytes = MagicAccessorTest.getTestClassBytes();
      return defineClass(name, bytes, 0, bytes.length, null);
    }
    return super.findClass(name);
  }

}
