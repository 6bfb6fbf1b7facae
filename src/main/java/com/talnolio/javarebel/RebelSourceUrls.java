/*
 * Turns RebelSource entries into file URLs, optionally leaving out sources that have patterns.
 * Null input returns null at once, an empty result also returns null instead of an empty array,
 * and the collected list is logged at trace level.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;

class RebelSourceUrls {
  
  private static final AgentLog logger = AgentLog.getInstance("Core-SDK");
  
  static URL[] toUrls( RebelSource[] pSources, boolean pExcludeResourceSources ) {
    if(pSources == null ) return null;
    List result = new ArrayList();
    for (int i = 0; i < pSources.length; i++) {
      RebelSource source = pSources[i];
      // With exclusion on, only pattern-free sources are kept. With it off, every source is
      // converted.
      if (!pExcludeResourceSources || !source.hasPatterns()) {
        result.add(StreamUtil.toUrl(source.getFile()));
      }
    }
    logger.trace("Rebel source URLs found: {}", new Object[] {result});
    return result.isEmpty() ? null : (URL[])result.toArray(new URL[result.size()]);
  }
}
