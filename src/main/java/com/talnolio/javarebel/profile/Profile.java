package com.talnolio.javarebel.profile;

import java.net.URL;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * The standard profile: it adds no boot-time instrumenters, and no management side listens for
 * applications.
 */
public class Profile
{
  private final InternalApplicationIntegration applications = new InternalApplicationIntegration() {
    public void _registerApplication(URL[] descriptorUrls) {}
    public void _registerApplication(String appToken, String versionId, RebelServletContext ctx) {}
    public void _unregisterContextPath(RebelServletContext ctx) {}
    public void _unregisterApplication(String appToken) {}
  };

  public void addBoottimeInstrumenters(Map instrumenters)
  {
  }

  public InternalApplicationIntegration getInternalApplicationIntegration()
  {
    return applications;
  }
}
