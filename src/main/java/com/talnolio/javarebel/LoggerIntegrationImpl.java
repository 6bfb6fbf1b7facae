/*
 * Implementation of the LoggerIntegration interface that declares no members of its own.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LoggerIntegration;

public class LoggerIntegrationImpl implements LoggerIntegration
{
}
