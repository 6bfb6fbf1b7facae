package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ToolbarIntegration;

public class ToolbarIntegrationImpl implements ToolbarIntegration {
}
