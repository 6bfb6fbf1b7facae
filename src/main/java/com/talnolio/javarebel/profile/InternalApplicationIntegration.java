package com.talnolio.javarebel.profile;

import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Tells the profile about deployed applications and servlet contexts.
 */
public interface InternalApplicationIntegration
{
  void _registerApplication(URL[] descriptorUrls);

  void _registerApplication(String appToken, String versionId, RebelServletContext ctx);

  void _unregisterContextPath(RebelServletContext ctx);

  void _unregisterApplication(String appToken);
}
