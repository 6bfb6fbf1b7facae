/*
 * Keeps a bounded, insertion-ordered registry of thrown exceptions, keyed by their hashCode,
 * beside per-exception records (time, request, call-tree node) stored through recordCall.
 * trackException drops exceptions made inside Thread.getStackTrace and, unless filtering is off,
 * plain causeless Throwable, Exception or RuntimeException instances created in a method that is
 * now inside a getStackTrace call. The registry is served under two provider ids: "exceptions",
 * through ExceptionsProvider, lists recent exceptions, those recorded after a time, or those for
 * one request; "trace" renders one exception's stack with call targets and arguments matched from
 * the call tree, or an object's fields reached by identity id.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;
import org.zeroturnaround.javarebel.DiagnosticsInfoProvider;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ExceptionTracker implements DiagnosticsInfoProvider {

    private static final Logger LOG = LoggerFactory.getLogger("Toolbar");

    /**
     * Both maps are synchronizedMaps, so iterating over them requires holding the map's own lock.
     * Exceptions are kept in the order they were added.
     */
    private final Map exceptionsById = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Uses the same keys as exceptionsById, but holds whatever recordCall stored, so a record can
     * exist for an exception that was never tracked, and the reverse.
     */
    private final Map recordsById = Collections.synchronizedMap(new HashMap());

    /**
     * Read once when the class loads; when true, the check for exceptions created inside a
     * getStackTrace call is skipped, but the Thread.getStackTrace check still applies.
     */
    private static final boolean noFilter = PropertyFlags.getBoolean("rebel.exception_no_filter");

    
    /**
     * Values of these types are shown inline through toString; any other object is shown as a ref
     * and kept for later lookup.
     */
    private static final Set inlineValueTypes = new HashSet();
    static Class booleanClass; static Class byteClass; static Class characterClass; static Class shortClass; static Class integerClass; static Class longClass; static Class doubleClass;
    static Class floatClass; static Class stringClass;
    static {
      Set types = inlineValueTypes;
      Class valueType = booleanClass;
      if (valueType == null) {valueType = new Boolean[0].getClass().getComponentType(); booleanClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = byteClass;
      if (valueType == null) {valueType = new Byte[0].getClass().getComponentType(); byteClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = characterClass;
      if (valueType == null) {valueType = new Character[0].getClass().getComponentType(); characterClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = shortClass;
      if (valueType == null) {valueType = new Short[0].getClass().getComponentType(); shortClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = integerClass;
      if (valueType == null) {valueType = new Integer[0].getClass().getComponentType(); integerClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = longClass;
      if (valueType == null) {valueType = new Long[0].getClass().getComponentType(); longClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = doubleClass;
      if (valueType == null) {valueType = new Double[0].getClass().getComponentType(); doubleClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = floatClass;
      if (valueType == null) {valueType = new Float[0].getClass().getComponentType(); floatClass = valueType;}
      types.add(valueType);
      types = inlineValueTypes;
      valueType = stringClass;
      if (valueType == null) {valueType = new String[0].getClass().getComponentType(); stringClass = valueType;}
      types.add(valueType);
    }

    /**
     * Registers two providers with the global manager, the "exceptions" view wrapping this tracker
     * and then the tracker itself as "trace".
     */
    public ExceptionTracker() {
        DiagnosticsInfoManagerFactory.getInstance().addDiagnosticsInfoProvider(new ExceptionsProvider(this));
        DiagnosticsInfoManagerFactory.getInstance().addDiagnosticsInfoProvider(this);
    }

    /**
     * Replaces any earlier record under the same key; the timestamp and the current request are
     * taken at this moment, not when the exception is tracked.
     */
    public void recordCall(Throwable exception, CallNode frame) {
        recordsById.put(CacheKeys.valueOf(exception.hashCode()), new ExceptionRecord(frame));
    }
    
    /**
     * Lazily filled class constants, shared by trackException and buildObjectInfo.
     */
    static Class exceptionClass; static Class threadClass; static Class objectClass;
    static Class throwableClass; static Class runtimeExceptionClass;

    public void trackException(Throwable exception) {
        // If a key for this hashCode is already present, the call does nothing, including for a
        // nested call made while the stack below is read.
        if (!exceptionsById.containsKey(CacheKeys.valueOf(exception.hashCode()))) {
            exceptionsById.put(CacheKeys.valueOf(exception.hashCode()), exception);
            
            
            // The entry is stored before the stack is read, so a trackException call for the same
            // exception during getStackTrace returns at the first check.
            StackTraceElement[] stack = exception.getStackTrace();
            if (stack.length > 0 && stack[0] != null) {
              
              Class threadType = threadClass;
              if (threadType == null) {threadType = new Thread[0].getClass().getComponentType(); threadClass = threadType;}
              
                // A top frame of Thread.getStackTrace means the throwable was created by that
                // method; it is dropped without being logged.
                if (threadType.getName().equals(stack[0].getClassName()) && "getStackTrace".equals(stack[0].getMethodName())) {
                    exceptionsById.remove(CacheKeys.valueOf(exception.hashCode()));
                    return;
                }
            }
            
            // A loop that runs once, so each break jumps straight to the adding step below.
            do {
              // Exceptions that have a cause, or all exceptions when noFilter is set, are kept
              // without the getStackTrace check.
              if (noFilter || exception.getCause() != null)
              break;
            
              // only plain Throwable, Exception and RuntimeException instances are checked further
              Class type = exception.getClass();
              Class expected = throwableClass;
              if (expected == null) {expected = new Throwable[0].getClass().getComponentType(); throwableClass = expected;}
              
              if (!type.equals(expected)) {
                type = exception.getClass();
                expected = exceptionClass;
                if (expected == null) {expected = new Exception[0].getClass().getComponentType(); exceptionClass = expected;}
                
                if (!type.equals(expected)) {
                  type = exception.getClass();
                  expected = runtimeExceptionClass;
                  if (expected == null) {expected = new RuntimeException[0].getClass().getComponentType(); runtimeExceptionClass = expected;}
                  
                  if (!type.equals(expected))
                    break;
                }
              }
                // A probe whose stack is the current call chain, starting in this method.
                Exception ex = new Exception();

                // While the probe sits in the map, a trackException call for it returns at once;
                // afterwards the probe and any record stored for its hash are removed, so nothing
                // of it stays behind.
                exceptionsById.put(CacheKeys.valueOf(ex.hashCode()), ex);
                StackTraceElement[] rebelStack = ex.getStackTrace();
                exceptionsById.remove(CacheKeys.valueOf(ex.hashCode()));
                recordsById.remove(CacheKeys.valueOf(ex.hashCode()));

                // Runs only when the current chain is deeper than the exception's stack. For
                // example, with stack length 3 and probe length 7, rebelStack[4] is compared with
                // stack[0] by file and method, rebelStack[6] and [5] with stack[2] and [1] in
                // full, and rebelStack[4] down to [0] are searched for getStackTrace.
                if (rebelStack.length > stack.length) {
                    boolean ok = true;
                    StackTraceElement alignedFrame = rebelStack[rebelStack.length - stack.length];
                    StackTraceElement topFrame = stack[0];
                    if (alignedFrame != null && topFrame != null) {
                        // Line numbers are not compared for the top frame, since the creating
                        // method is now running at a different line; file and method names must
                        // match, with null equal to null.
                        if ((alignedFrame.getFileName() == topFrame.getFileName())
                                || ((alignedFrame.getFileName() != null) && alignedFrame.getFileName().equals(topFrame.getFileName()))) {
                            if ((alignedFrame.getMethodName() != topFrame.getMethodName()
                                    && ((alignedFrame.getMethodName() == null) || !alignedFrame.getMethodName().equals(topFrame.getMethodName())))) {
                                ok = false;
                            }
                        } else
                            ok = false;
                    } else
                        ok = false;
                    if (ok) {
                        // The frames below the top must be identical, compared from the bottom of
                        // both stacks.
                        for (int i = 1; i < stack.length; i++) {
                            StackTraceElement currentFrame = rebelStack[rebelStack.length - i];
                            StackTraceElement trackedFrame = stack[stack.length - i];
                            if ((trackedFrame != null && currentFrame == null) || (trackedFrame == null && currentFrame != null) || !trackedFrame.equals(currentFrame)) {
                                ok = false;
                                break;
                            }
                        }
                    }
                    if (ok) {
                        ok = false;
                        // Scans from the aligned frame up to the probe's own top frame for any
                        // method named getStackTrace.
                        for (int i = stack.length; i <= rebelStack.length; i++) {
                            StackTraceElement el = rebelStack[rebelStack.length - i];
                            if (el != null && "getStackTrace".equals(el.getMethodName())) {
                                ok = true;
                                LOG.trace("Found method: {}.{}", el.getClassName(), el.getMethodName());
                                break;
                            }
                        }
                    }
                    if (ok) {
                        LOG.info("Do not add exception {}, it was probably used to create a logger", ClassNameUtils.identityToString(exception));
                        exceptionsById.remove(CacheKeys.valueOf(exception.hashCode()));
                        return;
                    }
                }
            } while (false);
            LOG.info(new StringBuffer().append("Adding new exception ").append(ClassNameUtils.identityToString(exception)).append(" with id: ").append(
                    identityId(exception)).append(", total count is ").append(exceptionsById.size()).toString());
            // Once more than 10000 exceptions are held, the oldest one and its record are removed on
            // each add.
            int maxCount = 10000;
            // Because exceptionsById keeps insertion order, its first key is the oldest; the
            // 10001st add removes that key, leaving 10000.
            if (exceptionsById.size() > maxCount) {
                Object oldest;
                synchronized (exceptionsById) {
                    // The iterator needs the map's own lock; the removals after it lock on their
                    // own.
                    oldest = exceptionsById.keySet().iterator().next();
                }
                Throwable toBeRemoved = (Throwable) exceptionsById.remove(oldest);
                recordsById.remove(oldest);
                LOG.trace("Removing oldest: {}", identityId(toBeRemoved));
            }
            
        }
    }
    
    /**
     * path[1] selects the view: absent gives the last ten tracked exceptions, a number gives those
     * recorded after that time in milliseconds, and any other text is matched against the identity
     * id of a request's id object.
     */
    public DiagnosticsInfo buildExceptionsInfo(String id, String[] path) {

        long now = System.currentTimeMillis();
        List toBeDisplayed = new ArrayList();

        try {
            if (path == null || path.length < 2) {

                synchronized (exceptionsById) {
                    int numExceptions = exceptionsById.size();
                    int desiredNum = 10;
                    // Example: with 25 tracked exceptions the list takes subList(15, 25), the ten
                    // most recently added, oldest first.
                    toBeDisplayed.addAll(new ArrayList(exceptionsById.values()).subList(Math.max(numExceptions - desiredNum, 0), numExceptions));
                }
            } else {
                // exceptions recorded after the given time
                long time = Long.parseLong(path[1]);
                // The order follows the HashMap's iteration, not the time order; the timestamp
                // must be strictly greater than the given time.
                synchronized (recordsById) {
                    for (Iterator i = recordsById.entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry) i.next();
                        ExceptionRecord er = (ExceptionRecord) e.getValue();
                        if (er.getTimestamp() > time && exceptionsById.containsKey(e.getKey())) {
                            toBeDisplayed.add(exceptionsById.get(e.getKey()));
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // not a time, so look the exceptions up by request
            synchronized (recordsById) {
                for (Iterator i = recordsById.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    ExceptionRecord er = (ExceptionRecord) e.getValue();
                    if (er.getRequestId() != null) {
                        // Compares the hex identity hash of the request id object, not its value,
                        // so path[1] must be a requestRef as this class renders it.
                        if (identityId(er.getRequestId()).equals(path[1])) {
                            if (exceptionsById.containsKey(e.getKey())) {
                                toBeDisplayed.add(exceptionsById.get(e.getKey()));
                            }
                        }
                    }
                }
            }
        }

        // When path[1] was given, its text is quoted in the message, whichever branch was used.
        if (toBeDisplayed.size() == 0) {
            if (path != null && path.length >= 2) {
                return new DiagnosticsInfo("exceptions", new StringBuffer().append("No exceptions found from request '").append(path[1]).append("'")
                        .toString());
            }
            return new DiagnosticsInfo("exceptions", "No exceptions found");
        }

        // The first child is the current time in milliseconds; one "exception" node follows for
        // each exception found.
        List info = new ArrayList();
        info.add(new DiagnosticsInfo("date", Long.toString(now)));
        for (Iterator i = toBeDisplayed.iterator(); i.hasNext();) {
            Throwable e = (Throwable) i.next();


            
            DiagnosticsInfo exception = new DiagnosticsInfo("exception");
            exception.addChild(new DiagnosticsInfo("class", e.getClass().getName()));
            exception.addChild(new DiagnosticsInfo("simpleClass", ClassNames.getSimpleName(e.getClass())));
            exception.addChild(new DiagnosticsInfo("message", e.getMessage()));
            exception.addChild(new DiagnosticsInfo("ref", identityId(e)));
            // System.identityHashCode(null) is 0, so an exception without a cause gets cause-ref
            // "0", and one recorded outside a request gets requestRef "0".
            exception.addChild(new DiagnosticsInfo("cause-ref", identityId(e.getCause())));

            // Reads the record stored by recordCall for this exception; one must exist for every
            // exception listed.
            ExceptionRecord er = (ExceptionRecord) recordsById.get(CacheKeys.valueOf(e.hashCode()));
            exception.addChild(new DiagnosticsInfo("date", Long.toString(er.getTimestamp())));
            exception.addChild(new DiagnosticsInfo("requestRef", identityId(er.getRequestId())));
            info.add(exception);
        }

        return new DiagnosticsInfo(id, info);
    }

    /**
     * path[1] is an exception ref, found by a linear scan of the tracked exceptions; a third
     * element asks for an object reached from it, and a path shorter than two gives null.
     */
    public DiagnosticsInfo getDiagnosticsInfo(String[] path) {
        if (path != null && path.length >= 2) {
            Throwable exception = null;
            synchronized (exceptionsById) {
                for (Iterator i = exceptionsById.values().iterator(); i.hasNext();) {
                    Throwable e =  (Throwable) i.next();
                    if (path[1].equals(identityId(e))) {
                        exception = e;
                        break;
                    }
                }
            }
            if (exception == null) {
                // such exception is not currently tracked
                return new DiagnosticsInfo(getId(), new StringBuffer().append("Exception with id '").append(path[1]).append("' not found").toString());
            }
            LOG.trace("Found exception by id : {}", exception);
            if (path.length > 2) {
                return buildObjectInfo(exception, path);
            } else {
                List stack = new ArrayList();
                stack.add(new DiagnosticsInfo("ref", identityId(exception)));
                stack.add(new DiagnosticsInfo("class", exception.getClass().getName()));

                // Both the call-tree node and the attribute map come from the exception's record,
                // which must exist.
                CallNode frame = ((ExceptionRecord) recordsById.get(CacheKeys.valueOf(exception.hashCode()))).getFrame();
                Map attrs = ((ExceptionRecord) recordsById.get(CacheKeys.valueOf(exception.hashCode()))).getAttributes();
                StackTraceElement[] elems = exception.getStackTrace();
                for (int i = 0; i < elems.length; i++) {
                    StackTraceElement e = elems[i];
                    DiagnosticsInfo st = new DiagnosticsInfo("stack");
                    st.addChild(new DiagnosticsInfo("class", e.getClassName()));
                    st.addChild(new DiagnosticsInfo("method", e.getMethodName()));
                    st.addChild(new DiagnosticsInfo("line", Integer.toString(e.getLineNumber())));
                    st.addChild(new DiagnosticsInfo("file", e.getFileName()));

                    // For each stack element, walks up from frame through getParent to the first
                    // node with the same method name, whose owner and target class are either null
                    // or equal to the element's class.
                    if (frame != null) {
                        CallNode current = frame;
                        while (current != null) {
                            if (!current.getName().equals(e.getMethodName())) {
                                current = current.getParent();
                                continue;
                            }
                            if (!(current.getOwner() == null || current.getOwner().equals(e.getClassName()))) {
                                current = current.getParent();
                                continue;
                            }
                            if (!(current.getTarget() == null || current.getTarget().getClass().getName().equals(e.getClassName()))) {
                                current = current.getParent();
                                continue;
                            }
                            break;
                        }
                        // After a match, the next element's search starts from the matched node's
                        // parent, so elements are paired with nodes further out in order; without
                        // a match, frame stays where it was.
                        if (current != null) {
                            if (current.getTarget() != null) {
                                st.addChild(new DiagnosticsInfo("ref", identityId(current.getTarget())));
                                attrs.put(identityId(current.getTarget()), current.getTarget());
                            }
                            if (current.getArgs() != null) {
                                Object[] args = current.getArgs();
                                for (int j = 0; j < args.length; j++) {
                                    DiagnosticsInfo param = new DiagnosticsInfo("param");
                                    if (args[j] == null) {
                                        param.addChild(new DiagnosticsInfo("null"));
                                    } else {
                                        param.addChild(new DiagnosticsInfo("class", args[j].getClass().getName()));
                                        // Inline types are printed by value; any other argument
                                        // becomes a ref and is put in the record's attributes so
                                        // buildObjectInfo can open it later.
                                        if (args[j].getClass().isPrimitive() ||inlineValueTypes.contains(args[j].getClass())) {                                          
                                            param.addChild(new DiagnosticsInfo("value", args[j].toString()));
                                        } else { 
                                            param.addChild(new DiagnosticsInfo("ref", identityId(args[j])));
                                            attrs.put(identityId(args[j]), args[j]);
                                        }
                                    }
                                    st.addChild(param);
                                }
                            }
                            frame = current.getParent();
                        }
                    }
                    stack.add(st);
                }
            return new DiagnosticsInfo(getId(), stack);
            }
        }
        // Reached only when path is null or has fewer than two elements.
        return null;
    }

    /**
     * path[2] must be a ref already placed in the record's attributes by an earlier stack or
     * object view; each object shown adds its field values as further refs.
     */
    private DiagnosticsInfo buildObjectInfo(Throwable exception, String[] path) {
        Map attrs = ((ExceptionRecord) recordsById.get(CacheKeys.valueOf(exception.hashCode()))).getAttributes();
        Object o = attrs.get(path[2]);
        if (o == null) {
            return new DiagnosticsInfo("error", new StringBuffer().append("Couldn't find the referenced object '").append(path[2]).append("'").toString());
        }
        Class cls = o.getClass();
        List fields = new ArrayList();
        
        fields.add(new DiagnosticsInfo("ref", identityId(o)));
        fields.add(new DiagnosticsInfo("class", cls.getName()));
        // Walks from the runtime class up through each superclass and stops before Object, listing
        // every declared field, static ones included.
        while (true) {
          
          Class objectType = objectClass;
          if (objectType == null) {objectType = new Object[0].getClass().getComponentType(); objectClass = objectType;}
          
            if (objectType.equals(cls)) // don't process java.lang.Object's fields
                break;
            Field[] fs = cls.getDeclaredFields();
            for (int j = 0; j < fs.length; j++) {
                DiagnosticsInfo info = new DiagnosticsInfo("field");
                info.addChild(new DiagnosticsInfo("class", fs[j].getType().getName()));
                info.addChild(new DiagnosticsInfo("name", fs[j].getName()));
                try {
                    fs[j].setAccessible(true);
                    Object obj = fs[j].get(o);
                    if (obj == null) {
                        info.addChild(new DiagnosticsInfo("null"));
                    } else if (fs[j].getType().isPrimitive() || inlineValueTypes.contains(fs[j].getType())) { // primitive value
                        info.addChild(new DiagnosticsInfo("value", obj.toString()));
                    } else { // reference to object
                        info.addChild(new DiagnosticsInfo("ref", identityId(obj)));
                        attrs.put(identityId(obj), obj);
                    }
                } catch (Exception e) {
                    // A field that cannot be read is logged and still listed, with only its class
                    // and name.
                    LOG.error(e);
                }
                fields.add(info);
            }
            cls = cls.getSuperclass();
        }
        return new DiagnosticsInfo(getId(), fields);
    }
    
    /**
     * The id under which the stack and object views are served.
     */
    public String getId() {
        return "trace";
    }

    /**
     * Ids come from System.identityHashCode, so two live objects can share one; lookups by id take
     * the first match.
     */
    private String identityId(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }

}
