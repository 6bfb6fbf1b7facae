package com.talnolio.javarebel;

/**
 * Marks the per-loader runtime. Nothing calls through this type yet.
 */
public interface RebelRuntimeApi {
}
