/*
 * Adds plugin validation, boot plugin discovery and a startup marker name to the class-loader flag
 * methods inherited from BasePluginIntegrationImpl. The Class objects used by the last two are
 * resolved lazily and cached in static fields.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.AgentEntry;
import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.RebelFeatures;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

public class PluginIntegrationImpl extends BasePluginIntegrationImpl implements PluginIntegration
{

  public PluginIntegrationImpl()
  {
  }

  public void validatePlugin(byte[] bytes)
  {
    // The version check happens only when the unverifiable feature is loaded and bytes is
    // non-null; otherwise the call does nothing.
    if (RebelFeatures.isUnverifiableLoaded() && bytes != null)
       ClassTransformer.checkClassVersion(bytes);
  }

  public Collection getBootPluginClasses()
  {
    Class integrationPluginClass = PluginIntegrationImpl.integrationPluginClassRef;
    if (null == integrationPluginClass)
    {
      // The component type of IntegrationPlugin[] is IntegrationPlugin's class, and the first call
      // caches it.
      integrationPluginClass = new IntegrationPlugin[0].getClass().getComponentType();
      integrationPluginClassRef = integrationPluginClass;
    }
    // Always returns a one-element immutable list holding IntegrationPlugin's class.
    return Collections.singletonList(integrationPluginClass);
  }

  public String startupDoneCheck()
  {
    StringBuffer sb = new StringBuffer();
    Class premainClassRef = PluginIntegrationImpl.premainClassRef;
    if (null == premainClassRef)
    {
      premainClassRef = new AgentEntry[0].getClass().getComponentType();
      PluginIntegrationImpl.premainClassRef = premainClassRef;
    }
    // Example: "com.talnolio.javarebel.AgentEntry.premain_called".
    return sb.append(premainClassRef.getName()).append(".premain_called").toString();
  }
  static Class premainClassRef;
  static Class integrationPluginClassRef;
}
