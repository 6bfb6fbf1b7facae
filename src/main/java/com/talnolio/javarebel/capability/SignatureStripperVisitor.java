/*
 * Passes every field downstream with its constant value replaced by null, while the access flags,
 * name, descriptor and generic signature go through unchanged.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.FieldEmitter;

class SignatureStripperVisitor extends com.talnolio.javarebel.ClassAdapter
{
  final SignatureStripperFactory factory;

  SignatureStripperVisitor(SignatureStripperFactory factory, ClassVisitor next)
  {
    super(next);
    this.factory = factory;

  }

  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value)
  {
    return super.visitField(access, name, desc, signature, null);
  }

}
