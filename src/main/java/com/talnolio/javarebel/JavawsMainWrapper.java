package com.talnolio.javarebel;

/**
 * Identical to AppletMainWrapper: a MainMethodDetector goes ahead of the given visitor.
 */
final class JavawsMainWrapper implements ClassTransformerCallback {
	public BytecodeVisitor wrap(BytecodeVisitor cv) {
		return new MainMethodDetector(cv);
	}
}
