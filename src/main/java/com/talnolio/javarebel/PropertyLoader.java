/*
 * Builds one shared set of configuration properties when the class is initialized and answers
 * lookups against it, with JVM system properties taking precedence. Loading first reads a
 * jrebel.properties resource from the system class loader and then one file chosen by
 * findPropertiesFile. Each source goes through Properties.load and patchPluginKeys before
 * addProperties merges it into the static map and logs it, so a key in the file overwrites the
 * same key from the classpath. Callers can merge further sources later through addProperties.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.PropertyResolver;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class PropertyLoader
  implements PropertyResolver
{
  private static final Logger log = LoggerFactory.getLogger("Core");
  
  /**
   * Single store shared by every instance and by the static loaders; each later putAll replaces
   * the values of keys already present.
   */
  private static final Properties loadedProperties = new Properties();
  
  static {
    loadFromClasspath();
    


    // Looks first for a path given by the rebel.properties system property, then for files named
    // jrebel.properties in fixed locations.
    File f = findPropertiesFile("rebel.properties", "jrebel.properties");
    if (f == null)
    {
      log.info("No jrebel.properties found from file system.");
    } else
    {
      loadFromFile(f);
    }
  }
  
  public String getProperty(String key)
  {
    // A system property set on the JVM is returned even when the loaded properties hold the same
    // key; only a null result falls through to them.
    String prop = readSystemProperty(key);
    if ((prop == null) && (loadedProperties != null)) {
      prop = loadedProperties.getProperty(key);
    }
    return prop;
  }
  
  private static String readSystemProperty(String key)
  {
    // System.getProperty runs inside a PrivilegedAction handed to
    // MonitorUtil.disableSecurityManager, and the result is cast back to String.
    return (String)MonitorUtil.disableSecurityManager(new SystemPropertyAction(key));
  }
  
  public static void addProperties(Properties props, String source)
  {
    loadedProperties.putAll(props);
    logProperties("Rebel properties loaded from " + source + ":", props);
  }
  
  private static void loadFromClasspath()
  {
    URL url = ClassLoader.getSystemResource("jrebel.properties");
    if (url == null) return;
    addProperties(loadPropertiesFromUrl(url), url.toString());
  }
  
  private static void loadFromFile(File f)
  {
    addProperties(loadPropertiesFile(f), f.toString());
  }
  
  public static Properties loadPropertiesFile(File f) {
    BufferedInputStream fis = null;
    try {
      fis = new BufferedInputStream(new FileInputStream(f));
      return loadProperties(fis);
    } catch (IOException e) {
      // IO failures become unchecked; when this runs from the static initializer, the class fails
      // to initialize.
      throw new RuntimeException("Could not load properties from '" + f + "'", e);
    } finally {
      IoUtil.closeQuietly(fis);
    }
  }
  
  private static Properties loadPropertiesFromUrl(URL url) {
    InputStream is = null;
    try {
      is = ResourceUtil.asInputStream(url);
      return loadProperties(is);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + url + "'", e);
    } finally {
      IoUtil.closeQuietly(is);
    }
  }
  
  private static Properties loadProperties(InputStream is) throws IOException {
    Properties p = new Properties();
    p.load(is);
    p = patchPluginKeys(p);
    return p;
  }
  
  /**
   * Copies every entry into a new Properties, renaming only the exact keys rebel.log4j-plugin,
   * rebel.struts1-plugin and rebel.struts2-plugin to their underscore forms. For example,
   * rebel.struts2-plugin=true comes back as rebel.struts2_plugin=true, while rebel.foo-plugin is
   * kept as is. On any exception the warning is logged and the unpatched input is returned.
   */
  private static Properties patchPluginKeys(Properties props) {
    try {
      Properties newProps = new Properties();
      for (Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
        final Map.Entry entry = (Map.Entry)iter.next();
        if (entry.getKey().toString().endsWith("-plugin"))
        {
          if (entry.getKey().equals("rebel.log4j-plugin")) {
            newProps.put("rebel.log4j_plugin", entry.getValue());
          } else if (entry.getKey().equals("rebel.struts1-plugin")) {
            newProps.put("rebel.struts1_plugin", entry.getValue());
          } else if (entry.getKey().equals("rebel.struts2-plugin")) {
            newProps.put("rebel.struts2_plugin", entry.getValue());
          }
          else {
            newProps.put(entry.getKey(), entry.getValue());
          }
        }
        else
        {
          newProps.put(entry.getKey(), entry.getValue());
        }
      }
      return newProps;
    }
    catch (Exception e) {
      log.warn("Patching properties failed with Exception: ", e);
    }
    return props;
  }
  
  private static File findPropertiesFile(String systemPropertyName, String name)
  {
    // An explicit path in the named system property is tried first; if that file is absent, the
    // miss is logged and the search goes on.
    String propertiesFileName = readSystemProperty(systemPropertyName);
    if (propertiesFileName != null) {
      File propertiesFile = new File(propertiesFileName);
      if (propertiesFile.exists()) {
        return propertiesFile;
      }
      log.info("The file does not exist at the specified path: " + propertiesFileName);
    }
    
    // Next, a per-user directory in user.home, named with a dot plus NativeFlags.getJarBaseName(),
    // is checked for a regular file called name.
    File userHome = new File(System.getProperty("user.home"), "." + NativeFlags.getJarBaseName());
    if ((userHome != null) && (userHome.exists())) {
      File userConfFile = new File(userHome, name);
      if ((userConfFile.exists()) && (userConfFile.isFile())) {
        return userConfFile;
      }
    }
    
    File jarPath = ClassNameUtils.getRebelJarPath();
    // The agent directory is the parent of the jar from ClassNameUtils.getRebelJarPath, or the
    // current working directory when that is null; its conf subdirectory is checked before the
    // directory itself.
    File agentDir; if (jarPath == null) {
      agentDir = new File(".");
    } else {
      agentDir = jarPath.getParentFile();
    }
    File confDir = new File(agentDir, "conf");
    File agentConfFile = new File(confDir, name);
    if (agentConfFile.isFile()) {
      return agentConfFile;
    }
    
    File agentDirResources = new File(agentDir, name);
    if (agentDirResources.isFile()) {
      return agentDirResources;
    }
    
    // Last resort is the directory in the rebel.metadata.path system property; returning null
    // means no file was found anywhere.
    String metadataPath = readSystemProperty("rebel.metadata.path");
    if (metadataPath != null) {
      File metadataFile = new File(metadataPath, name);
      if (metadataFile.isFile()) {
        return metadataFile;
      }
    }
    return null;
  }
  
  private static void logProperties(String header, final Map props) {
    if (log.isInfoEnabled()) {
      try {
        StringWriter sw = new StringWriter();
        BufferedWriter out = new BufferedWriter(sw);
        out.write(header);
        out.newLine();
        Map sortedMap = props;
        try {
          // TreeMap sorts the keys for the log; if they cannot be compared with each other, the
          // error is logged and the unsorted map is printed instead.
          sortedMap = new TreeMap(sortedMap);
        } catch (Exception e) {
          log.error(e);
        }
        for (Iterator<Map.Entry> i = sortedMap.entrySet().iterator(); i.hasNext();) {
          Map.Entry entry = i.next();
          out.write(entry.getKey() + "=" + entry.getValue());
          out.newLine();
        }
        out.flush();
        log.info(sw.getBuffer().toString());
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }
}
