/*
 * Buffers every method of a class instead of passing it on, then hands the buffered methods to the
 * downstream visitor at visitEnd. They therefore arrive after all other class events that were
 * forwarded earlier, just before the downstream visitEnd.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassAdapter;
import com.talnolio.javarebel.MethodEmitter;
import com.talnolio.javarebel.RecordedMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class MethodRecordingVisitor extends ClassAdapter
{

  final MethodRecorderFactory factory;
  List recordedMethods = new ArrayList();

  MethodRecordingVisitor(MethodRecorderFactory factory, ClassVisitor next)
  {
    super(next);
    this.factory = factory;
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The returned RecordedMethod receives the method's body, and nothing reaches cv yet. Example:
    // methods a, b and c visited in that order are emitted as c, b, a.
    RecordedMethod recorded = new RecordedMethod(access, name, desc, signature, exceptions);
    recordedMethods.add(recorded);
    return recorded;
  }

  // replays the recorded methods in reverse order
  public void visitEnd()
  {
    Collections.reverse(recordedMethods);
    for (Iterator it = recordedMethods.iterator(); it.hasNext();)
    {
      RecordedMethod method = (RecordedMethod)it.next();
      method.accept(cv);
    }
    super.visitEnd();
  }


}
