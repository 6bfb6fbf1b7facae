/*
 * Builds a jar of instrumented bootstrap classes, plus a properties entry holding the Java runtime
 * version and the agent's specification version, and later checks that recorded version against
 * the running VM. main does the basic bootstrap setup first. Unless the command-line handler
 * consumes the arguments, it then picks the output path and calls writeBootstrapJar, which runs
 * every registered bootstrap instrumenter through transformClass. checkBootstrapJar reads the
 * properties entry back from the system class path and warns on a version mismatch. Both sides
 * take the version from getJavaRuntimeVersion, so the two strings are normalized alike.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassNameUtils;
import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.BootstrapInstrumenters;
import com.talnolio.javarebel.CommandLineHandler;
import com.talnolio.javarebel.AgentLog;
import com.talnolio.javarebel.NativeFlags;
import com.talnolio.javarebel.RebelBootstrap;
import com.talnolio.javarebel.RebelException;
import com.talnolio.javarebel.RebelFeatures;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class Install {

  private static final AgentLog log = AgentLog.getInstance("Core");

  private static final String REBEL_BOOTSTRAP_FILE_NAME = NativeFlags.getJarBaseName() + "-bootstrap.jar";
  /**
   * The entry name written into the jar is the same name checkBootstrapJar later looks up as a
   * system resource, so both must stay derived from the same base name.
   */
  private static final String REBEL_BOOTSTRAP_PROPERTIES = NativeFlags.getJarBaseName() + "-bootstrap.properties";
  /**
   * Optional explicit output path; when null, the location falls back to the bootstrap directory
   * or to the agent jar's directory.
   */
  private static final String REBEL_BOOTSTRAP_FILE = System.getProperty("rebel.bootstrap");
  private static final String JAVA_VENDOR_KEY = "java.vm.vendor";
  private static final String IBM_VENDOR_VALUE = "IBM Corporation";
  private static final String JAVA_FULLVERSION_KEY = "java.fullversion";

  public static void main(String[] args) throws Exception {
    RebelBootstrap.initializeBasic();
    // A true result means the arguments were a command handled on its own, so no jar is generated.
    if (CommandLineHandler.handle(args)) return;
    handleBootstrapGeneration();
  }

  private static void handleBootstrapGeneration() {
    RebelFeatures.preload();
    try {
      File bootstrapFile = null;
      if (REBEL_BOOTSTRAP_FILE != null) {
        bootstrapFile = new File(REBEL_BOOTSTRAP_FILE);
        try {
          // If canonicalization fails the path is used as given; the parent directories are then
          // created so the output stream can open the file.
          bootstrapFile = bootstrapFile.getCanonicalFile();
        } catch (IOException ioe) {
          // ignore
        }
        bootstrapFile.getParentFile().mkdirs();
      } else {
        File jarPath = ClassNameUtils.getRebelJarPath();
        File bootstrapDir = NativeFlags.getBootstrapDirectory();
        // A configured bootstrap directory takes precedence over placing the jar next to the agent
        // jar.
        if (bootstrapDir != null) {
          bootstrapFile = new File(bootstrapDir, REBEL_BOOTSTRAP_FILE_NAME);
        } else {
          bootstrapFile = new File(jarPath.getParentFile(), REBEL_BOOTSTRAP_FILE_NAME);
        }
      }

      final String bootstrapRuntimeVersion = getJavaRuntimeVersion();

      try {
        writeBootstrapJar(bootstrapFile, bootstrapRuntimeVersion);
      } catch (IOException ioe) {
        throw new RebelException(ioe);
      }
      System.out.println(NativeFlags.getDisplayName() + ": Generated boostrap JAR for Java version '" + bootstrapRuntimeVersion + "' and " + NativeFlags.getDisplayName() + " version '" + Install.class.getPackage().getSpecificationVersion() + "': " + bootstrapFile.getAbsolutePath());
    } catch (Throwable t) {
      // Every failure, including the RebelException that wraps an IOException from the jar write,
      // is logged and rethrown through this helper.
      throw ClassNameUtils.logAndRethrow(t);
    }
  }

  private static void writeBootstrapJar(File bootstrapFile, String bootstrapRuntimeVersion) throws IOException {
    JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(bootstrapFile)));
    try {
      // A class whose processor returns the very same array is left out, so the jar holds only
      // classes that were changed.
      for (Map.Entry<Class, ClassBytecodeProcessor> e : BootstrapInstrumenters.instrumenters.entrySet()) {
        transformClass(out, e.getKey(), e.getValue());
      }
      Properties info = new Properties();
      info.setProperty("java.runtime.version",  bootstrapRuntimeVersion);
      info.setProperty("rebel.version", Install.class.getPackage().getSpecificationVersion());
      out.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      // The properties are written as the jar's last entry; passing null omits the comment line.
      info.store(out, null);
      out.flush();
      out.close();
    } finally {
      // A failed close in the try block is thrown; here close errors are logged rather than thrown,
      // so they never replace an exception from the try block.
      try {
        out.close();
      } catch (Throwable t) {
        log.errorEcho(null, t);
      }
    }
  }

  public static void checkBootstrapJar() {
    // This resolves only when the generated jar is on the system class path; otherwise nothing is
    // checked.
    InputStream propsStream = ClassLoader.getSystemResourceAsStream(REBEL_BOOTSTRAP_PROPERTIES);
    if (propsStream != null) {
      Properties props = new Properties();
      try {
        try {
          props.load(propsStream);
          String runtimeVersion = getJavaRuntimeVersion();
          // Both values come from getJavaRuntimeVersion, so the normalized strings are compared
          // exactly; any difference prints the warning block.
          if(!props.getProperty("java.runtime.version").equals(runtimeVersion)) {
            log.warnEcho("");
            log.warnEcho("'jrebel-bootstrap.jar' was generated with a different Java version!");
            log.warnEcho("'jrebel-bootstrap.jar' Java version: '" + props.getProperty("java.runtime.version") + "'!");
            log.warnEcho("Running Java version: '" + runtimeVersion + "'!");
            log.warnEcho("Please regenerate the bootstrap JAR by running 'java -jar jrebel.jar'");
            log.warnEcho("");
          }
        } catch (IOException ioe) {
          log.error(null, ioe);
        }
      } finally {
        // The stream is closed even when loading fails; close errors are only logged.
        try {
          propsStream.close();
        } catch (IOException ioe) {
          log.error(null, ioe);
        }
      }
    }
  }

  private static void transformClass(JarOutputStream out, Class clazz, ClassBytecodeProcessor processor) throws IOException {
    final byte[] originalBytes = ClassTransformer.getClassBytes(clazz);
    final byte[] transformedBytes = processor.process(clazz.getClassLoader(), clazz.getName(), originalBytes);
    // need to compare by identity here as the 'process' method may return a new byte array
    if (transformedBytes != originalBytes) {
      // The entry path is the binary name with dots turned into slashes, e.g. java.lang.Thread
      // becomes java/lang/Thread.class.
      out.putNextEntry(new JarEntry(clazz.getName().replace('.', '/') + ".class"));
      out.write(transformedBytes);
      out.flush();
    }
  }

  private static String getJavaRuntimeVersion() {
    // For a matching vendor, the full version string is used with the words enabled, disabled and
    // Compressed References removed and any line starting with GC dropped, e.g. "x\nGC foo\ny"
    // becomes "x\ny"; other vendors use java.runtime.version as is.
    return isVendorIBM() ?
      System.getProperty(JAVA_FULLVERSION_KEY)
        .replaceAll("enabled", "")
        .replaceAll("disabled", "")
        .replaceAll("Compressed References ", "")
        .replaceAll("\nGC.*(\n|$)", "\n")
      :
      System.getProperty("java.runtime.version");
  }

  private static boolean isVendorIBM() {
    String vendor = System.getProperty(JAVA_VENDOR_KEY);
    // This is a substring match, so any vendor string containing the constant counts; a missing
    // property counts as no match.
    if (vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
      return true;
    }
    return false;
  }
}
