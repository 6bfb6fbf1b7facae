/*
 * Reads liverebel.xml, either from every local resource a ResourceSource returns or from one
 * servlet context path, parsing each through LiveRebelXml. A failure while reading or parsing one
 * resource is logged and that resource skipped, so the other resources are still read.
 */
package com.talnolio.javarebel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.InputStream;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class LiveRebelXmlReader {
  private static final Logger logger = LoggerFactory.getLogger(LiveRebelXmlReader.class);

  public static LiveRebelSources findLiveRebelXml(ResourceSource resourceSource, boolean inWebInf) {
    String path = "liverebel.xml";
    if (inWebInf) {
      path = new StringBuffer().append("WEB-INF/classes/").append(path).toString();
    }
    // Only local resources are searched; a null or empty result means no file.
    Resource resources[] = resourceSource.getLocalResources(path);
    if (resources==null || resources.length==0) {
      return null;
    }

    LiveRebelSources result = new LiveRebelSources();
    for (int i=0; i<resources.length; i++) {
      Resource res = resources[i];
      logger.info("Found liverebel.xml resource '{}' from '{}'.", res, resourceSource);
      try {
        byte bytes[] = res.getBytes();
        // Null bytes are turned into an exception so they are logged like any other read failure.
        if (bytes == null) { throw new IllegalStateException("Null was returned as bytes."); }
        if (logger.isInfoEnabled()) {
          logger.info("liverebel.xml contents: {}", new String(bytes, "UTF-8"));
        }

        LiveRebelXml xml = null;
        // An empty file is not parsed; it still adds its URL but no id.
        if (bytes.length > 0) {
          xml = LiveRebelXml.parse(bytes);
        }

        result.add(res, xml);
      } catch (Exception e) {
        logger.error(new StringBuffer().append("Could not read liverebel.xml resource '").append(res).append("' from '").append(resourceSource).append("'.").toString(), e);
      }
    }
    // Null unless at least one application id was read, so files found without ids count as no
    // file at all.
    return (result.applicationIds.isEmpty())?null:result;
  }

  /**
   * Returns null when the file is absent or cannot be read or parsed; an opened stream is closed
   * in the finally block either way.
   */
  public static LiveRebelXml readLiveRebelXml(RebelServletContext ctx) {
    LiveRebelXml config = null;
    try {
      InputStream is = ctx.getResourceAsStream("/WEB-INF/classes/liverebel.xml");
      if (is != null) {
        try {
          config = LiveRebelXml.parse(IoUtil.toByteArray(is));
        } finally {
          IoUtil.closeQuietly(is);
        }
      }
    } catch (Exception e) {
      logger.error(new StringBuffer().append("Could not read liverebel.xml from ")
        .append(ClassNameUtils.identityToString(ctx))
        .append(".").toString(), e);
    }
    return config;
  }

  static Logger getLogger() {
    return logger;
  }

  static boolean isInWebInfLib(String url) {
    // Matches both forward-slash and backslash separators.
    return url.indexOf("/WEB-INF/lib/") != -1
        || url.indexOf("\\WEB-INF\\lib\\") != -1;
  }
}
