/*
 * Parses an application descriptor from bytes into an application id and a version. parse builds a
 * DOM with the default factory, and text pulls each value from the first matching element.
 */
package com.talnolio.liverebel.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The application descriptor: {@code <application><id>..</id><version>..</version></application>}.
 */
public class LiveRebelXml {
  private final String applicationId;
  private final String versionId;

  LiveRebelXml(String applicationId, String versionId) {
    this.applicationId = applicationId;
    this.versionId = versionId;
  }

  public static LiveRebelXml parse(byte[] bytes) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    return new LiveRebelXml(text(root, "id"), text(root, "version"));
  }

  private static String text(Element root, String name) {
    NodeList nodes = root.getElementsByTagName(name);
    // getElementsByTagName searches all descendants in document order, so the first id or version
    // anywhere under the root wins, even a nested one. A missing tag gives null, and " 1.2 "
    // becomes "1.2".
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getVersionId() {
    return versionId;
  }

  /**
   * A missing value prints as null, for example application 'shop' version 'null'.
   */
  public String toString() {
    return "application '" + applicationId + "' version '" + versionId + "'";
  }
}
