package com.talnolio.javarebel;

/**
 * Without the class loader registry, a loader only gets the root URLs of its liverebel.xml.
 */
class ResourceInitializer {

  static void initialize(RebelClassLoader loader) {
    LiveRebelSources sources = LiveRebelXmlReader.findLiveRebelXml(loader.getResourceSource(), false);
    if (sources != null && sources.hasRootUrls()) {
      loader.applyPaths(sources.getRootUrls());
    }
  }
}
