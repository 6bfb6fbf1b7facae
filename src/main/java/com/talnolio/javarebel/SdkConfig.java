package com.talnolio.javarebel;

/**
 * The SDK configuration kept beside the SDK licence info in LicenseInfoHolder.
 */
public class SdkConfig {
}
