/*
 * Reads rebel.* switches through PropertyFlags, each with a default. Three getters read their
 * property on every call, so a change takes effect at once. The rest are loaded together into
 * static fields by the first call to initialize() or to any of their getters, and stay fixed after
 * that. The volatile initialized flag lets later calls skip the lock. load() checks it again under
 * the class lock, so threads racing at startup read the properties only once.
 */
package com.talnolio.javarebel;

/**
 * Feature switches from rebel.* settings. The registry and verification switches are read on each
 * call; the others once, by initialize().
 */
public class FeatureFlags
{
  /**
   * Read afresh on each call, with true passed as the default.
   */
  public static boolean isClassLoaderRegistryEnabled()
  {
    return PropertyFlags.getBoolean("rebel.classloader_registry", true);
  }

  public static boolean useContextRegistry()
  {
    return PropertyFlags.getBoolean("rebel.context_registry", true);
  }

  public static boolean isVerificationEnabled()
  {
    return PropertyFlags.getBoolean("rebel.verification", true);
  }

  /**
   * Volatile, so a thread that sees it true also sees the fields load() wrote before setting it.
   */
  private static volatile boolean initialized;
  private static boolean enabled;
  private static boolean agentEnabled;
  private static boolean redefinition;
  private static boolean nativeMode;
  private static boolean fallbackDisabled;
  private static boolean verificationSkipped;
  private static boolean magicAccessorAllowed;
  private static boolean magicAccessorPreferred;
  private static boolean modifiersRewrite;
  private static boolean processModifiers;
  private static boolean verifyClassBytes;
  private static boolean classCheck;
  private static boolean modularLoading;
  private static boolean fieldReflectorPatch;
  private static boolean stackTracePatch;
  private static boolean reflectionFactoryPatch;
  private static boolean accessibleObjectPatchDisabled;
  private static boolean clientPatchDisabled;
  private static String filterSettings;

  public static void initialize()
  {
    // Fast path without a lock; once loaded, no caller synchronizes again.
    if (!initialized)
      load();
  }

  private static synchronized void load()
  {
    // Second check: another thread may have finished load() while this one waited for the lock.
    if (initialized)
      return;
    enabled = PropertyFlags.getBoolean("rebel.enabled", true);
    agentEnabled = PropertyFlags.getBoolean("rebel.agent", true);
    redefinition = PropertyFlags.getBoolean("rebel.redefinition", true);
    // Unlike most switches here, this one and the next few default to false and must be turned on.
    nativeMode = PropertyFlags.getBoolean("rebel.native", false);
    fallbackDisabled = PropertyFlags.getBoolean("rebel.disable_fallback", false);
    verificationSkipped = PropertyFlags.getBoolean("rebel.skip_verification", false);
    magicAccessorAllowed = PropertyFlags.getBoolean("rebel.magic_accessor", true);
    magicAccessorPreferred = PropertyFlags.getBoolean("rebel.prefer_magic_accessor", false);
    modifiersRewrite = PropertyFlags.getBoolean("rebel.rewrite_modifiers", true);
    processModifiers = PropertyFlags.getBoolean("rebel.process_modifiers", true);
    verifyClassBytes = PropertyFlags.getBoolean("rebel.verify_class_bytes", false);
    classCheck = PropertyFlags.getBoolean("rebel.check_class", false);
    modularLoading = PropertyFlags.getBoolean("rebel.force_modular_loading", false);
    fieldReflectorPatch = PropertyFlags.getBoolean("rebel.patch.field_reflector", true);
    stackTracePatch = PropertyFlags.getBoolean("rebel.patch.stack_trace", true);
    reflectionFactoryPatch = PropertyFlags.getBoolean("rebel.patch.reflection_factory", true);
    accessibleObjectPatchDisabled = PropertyFlags.getBoolean("rebel.disable_patch.accessible_object", false);
    clientPatchDisabled = PropertyFlags.getBoolean("rebel.disable_patch.client", false);
    // The only string setting; null is the default passed in.
    filterSettings = PropertyFlags.getString("rebel.proxy_filter", null);
    // Set only after every field is assigned, so no thread that sees it true reads a half-filled
    // set.
    initialized = true;
  }

  /**
   * Each getter first makes sure the fields are loaded; otherwise it could return the field's
   * initial false before load() runs.
   */
  public static boolean isEnabled() { initialize(); return enabled; }
  public static boolean isAgentEnabled() { initialize(); return agentEnabled; }
  public static boolean isRedefinitionEnabled() { initialize(); return redefinition; }
  public static boolean isNativeModeEnabled() { initialize(); return nativeMode; }
  public static boolean isFallbackDisabled() { initialize(); return fallbackDisabled; }
  public static boolean isVerificationSkipped() { initialize(); return verificationSkipped; }
  public static boolean isMagicAccessorAllowed() { initialize(); return magicAccessorAllowed; }
  public static boolean isMagicAccessorPreferred() { initialize(); return magicAccessorPreferred; }
  public static boolean isModifiersRewriteEnabled() { initialize(); return modifiersRewrite; }
  public static boolean isProcessModifiersEnabled() { initialize(); return processModifiers; }
  public static boolean isVerifyClassBytesEnabled() { initialize(); return verifyClassBytes; }
  public static boolean isClassCheckEnabled() { initialize(); return classCheck; }
  public static boolean isModularLoadingForced() { initialize(); return modularLoading; }
  public static boolean isFieldReflectorPatchEnabled() { initialize(); return fieldReflectorPatch; }
  public static boolean isStackTracePatchEnabled() { initialize(); return stackTracePatch; }
  public static boolean isReflectionFactoryPatchEnabled() { initialize(); return reflectionFactoryPatch; }
  public static boolean isAccessibleObjectPatchDisabled() { initialize(); return accessibleObjectPatchDisabled; }
  public static boolean isClientPatchDisabled() { initialize(); return clientPatchDisabled; }

  public static String filterSettings()
  {
    initialize();
    return filterSettings;
  }
}
