/*
 * Wraps the next class visitor in a MainMethodDetector for each transformed class.
 */
package com.talnolio.javarebel;

final class JavawsMainWrapper implements ClassTransformerCallback {
	public ClassVisitor wrap(ClassVisitor cv) {
		return new MainMethodDetector(cv);
	}
}
