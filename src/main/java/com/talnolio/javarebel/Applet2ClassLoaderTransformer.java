package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * sun.plugin2.applet.Applet2ClassLoader: findClass returns the reloadable version of a class first,
 * as for the Web Start JNLPClassLoader.
 */
public class Applet2ClassLoaderTransformer extends FindClassClassBytecodeProcessor {
}
