package com.talnolio.javarebel.profile;

import java.net.URL;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Stand-in for the management server's side: the standard profile adds no boot-time
 * instrumenters, and no management server listens for the applications registered here.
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
