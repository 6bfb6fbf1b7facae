package com.talnolio.javarebel;

/**
 * The platform Preferences implementation, redefined at startup as it is (see
 * PreferencesTransformer).
 */
public class PreferencesImplTransformer extends PreferencesTransformer {
}
