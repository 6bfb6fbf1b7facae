/*
 * Rewrites one class or interface as it passes down a class-visitor chain, adding synthetic fields
 * and methods that let calls be rerouted after a reload. visit does almost all of the work: it
 * checks the class name and records header facts. For classes it also loads the superclass through
 * the class source's loader, collects its methods, constructors and fields, and emits forwards and
 * field accessors for them. It then emits the reload check, selector, static-state and
 * class-literal helpers. Selector methods dispatch an int id and argument array through a shared
 * accessor, falling back to the superclass's selectors or a NoSuchMethodError, while __jr_check__
 * compares a per-class counter with CounterHolder.counter to decide when to call checkReload.
 * Subclasses supply the ProxyDelegate, which filters emitted members and rewrites methods and the
 * static initializer; visitClinit must run before addStaticInit, and visitEnd adds the error
 * constructor last.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class ClassProxyBuilder extends ClassAdapter implements ClassBytesTransformer, BytecodeTransformer {

  /**
   * Supplies the class loader used to resolve the superclass and to filter collected members; it
   * is also handed to the runtime-load code emitted by emitStaticInit.
   */
  private final ClassLoaderSource classSource;
  /**
   * When false, emitAccessorGet reads __JR_ACCESSOR__ directly, emitCheckFlag pushes null and
   * emitCheckedInvoke emits nothing, so none of those helpers route through __jr_check__.
   */
  private final boolean checkEnabled;
  /**
   * Filled in visit from the superclass and interfaces; emitSuperCall invokes any instance method
   * in this set directly on the superclass. It stays empty for interfaces, because visit returns
   * before collecting.
   */
  private Set proxiedMethods = new HashSet();
  /**
   * Derived in visit from the proxied set after any modular filtering; it stays empty for
   * interfaces.
   */
  protected Set remainingMethods = new HashSet();
  /**
   * Loaded in visit before needsModularLoading runs, since that method walks this class's
   * superclass chain; it is null until then.
   */
  private Class superClass;

  protected boolean isInterface;
  /**
   * True when the loaded superclass was itself instrumented; the generated selectors and
   * emitSuperCall then fall back to the superclass's own selector methods instead of throwing.
   */
  protected boolean superInstrumented;
  /**
   * Set by visitClinit and read by addStaticInit, so the class's own static initializer must be
   * visited before addStaticInit runs.
   */
  protected boolean hasStaticInit;
  protected final String className;
  protected final String packageName;
  /**
   * Accessor type used in every generated descriptor: the shared AccessorBase type, or a per-class
   * name from NameUtils.
   */
  protected final String accessorName;

  /**
   * Superclass internal name from visit, defaulted to java/lang/Object; it is the owner of every
   * INVOKESPECIAL and INVOKESTATIC that the generated code makes to the superclass.
   */
  private String superName;
  /**
   * Read by emitStaticInit to pick the interface path, which has no class-manager field to store
   * into.
   */
  private int classAccess;
  /**
   * Whether the class file version allows an LDC of a class constant; when it does not,
   * addClassLiteralMethod caches a forName result in __JR_CLASS__.
   */
  private boolean classLiteralSupported;

  /**
   * Created once in the constructor; it decides which generated accessors and forwards are emitted
   * and builds rewritten methods and the static initializer body.
   */
  private final ProxyDelegate delegate;

  /**
   * Lazily filled type caches. Each is set on first use by new X[0].getClass().getComponentType(),
   * which yields X.class, so concurrent first uses all write the same value.
   */
  static Class staticFieldsHolderType = null;
  static Class methodHolderType = null;
  static Class counterHolderType = null;
  static Class selectorHelperType = null;
  static Class excludedMarkerType = null;
  static Class accessorBaseType = null;
  static Class noSuchMethodErrorType = null;
  static Class rebelRuntimeType = null;
  static Class classManagerType = null;

  public ClassProxyBuilder(ClassVisitor next, String internalName, ClassLoaderSource classSource, boolean checkEnabled) {
    super(next);
    className = internalName;
    // The internal name is turned into dotted form before the package is taken.
    packageName = ClassNameUtils.getPackageName(internalName.replace('/', '.'));
    // With a shared accessor every class uses the AccessorBase type; otherwise each class gets its
    // own accessor name derived from its internal name.
    if (RebelFeatures.isSharedAccessor()) {
      Class accessorClass = accessorBaseType;
      if (accessorClass == null) {
        accessorBaseType = accessorClass = new AccessorBase[0].getClass().getComponentType();
      }
      accessorName = TypeDescriptor.getInternalName(accessorClass);
    } else {
      accessorName = NameUtils.accessorNameFor(internalName);
    }
    this.classSource = classSource;
    this.checkEnabled = checkEnabled;
    // createDelegate is abstract and runs here, before any subclass field initializer or
    // constructor body has run, so an implementation cannot rely on subclass fields.
    delegate = createDelegate();
  }

  private String getSuperName() {
    return superName;
  }

  private int getAccess() {
    return classAccess;
  }

  protected abstract ProxyDelegate createDelegate();

  /**
   * Rejects a class whose name differs from the one given to the constructor, so one builder
   * serves exactly one class. For interfaces it adds only the static-fields slot and a selector
   * declaration.
   */
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (!className.equals(name)) {
      throw new ClassMismatchException(className, name);
    }
    PerfTimer timer = PerfTimer.start("BaseProxyClassVisitor");
    try {
      // Defaulting keeps the stored field and the superName.replace call below non-null.
      if (superName == null) {
        superName = "java/lang/Object";
      }
      this.isInterface = (access & ACC_INTERFACE) != 0;
      this.classLiteralSupported = ClassTransformer.isJava5Compatible(version);
      this.superName = superName;
      this.classAccess = access;
      super.visit(version, access, name, signature, superName, interfaces);
      // Both interfaces and classes get the static-fields slot, which emitStaticInit fills on its
      // first run.
      cv.visitField(4121, "__JR_STATIC_FIELDS__", fieldsDescriptor, null, null);
      // Interfaces declare __jr_selector__ without a body and then leave visit at the next check,
      // so everything after it applies to classes only.
      if ((access & ACC_INTERFACE) != 0) {
        super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
      }
      if (isInterface) {
        return;
      }
      // Per-instance fields object, filled lazily by the getter that addFieldsInit writes.
      cv.visitField(4225, "__JR_FIELDS__", fieldsDescriptor, null, null);
      // Copy of CounterHolder.counter taken at the last reload check; __jr_check__ compares the
      // two values to decide whether to check again.
      cv.visitField(4170, "_JR_CHECK_COUNTER_", "I", null, null);
      Class managerClass = classManagerType;
      if (managerClass == null) {
        classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
      }
      cv.visitField(4170, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass), null, null);
      // Holds the current accessor. It is written by __jr_update__ and read by the selectors and
      // by __jr_check__.
      cv.visitField(4170, "__JR_ACCESSOR__", "L" + accessorName + ";", null, null);
      if (RebelFeatures.isHotswapEnabled()) {
        addHotswapField();
      }
      if (!classLiteralSupported) {
        cv.visitField(4106, "__JR_CLASS__", "Ljava/lang/Class;", null, null);
      }
      try {
        // The superclass is resolved with the class source's loader, not the loader running this
        // builder.
        superClass = classSource.getClassLoader().loadClass(superName.replace('/', '.'));
        superInstrumented = MethodCollector.isInstrumented(superClass);
        // Must run after superClass is assigned, because it walks that class's superclass chain.
        boolean modular = needsModularLoading();
        FilterSet filter = MethodCollector.createFilter(classSource.getClassLoader(), FeatureFlags.filterSettings());
        this.proxiedMethods = MethodCollector.collectProxiedMethods(classSource, superClass, interfaces, packageName, filter);
        Set proxied = this.proxiedMethods;
        // Under modular loading only members visible from the class source's loader are kept. The
        // forwardable and remaining sets come from the filtered set, while proxiedMethods keeps
        // the unfiltered one used by emitSuperCall.
        if (modular) {
          proxied = MethodCollector.filterVisible(classSource.getClassLoader(), proxied, null, filter);
        }
        Set forwardable = MethodCollector.forwardableMethods(proxied);
        this.remainingMethods = MethodCollector.remainingMethods(proxied);
        if (!RebelFeatures.isForwardingDisabled()) {
          // Constructors and fields are filtered against the superclass's own loader. A null
          // loader, which stands for the bootstrap loader, is replaced by the system class loader.
          ClassLoader loader = superClass.getClassLoader();
          if (loader == null) {
            loader = ClassNameUtils.getSystemClassLoader();
          }
          // Constructor forwards are skipped when the accessor is shared; that is also the case in
          // which visitEnd adds the error constructor.
          if (RebelFeatures.isConstructorForwardingEnabled() && !RebelFeatures.isSharedAccessor()) {
            Set inherited = MethodCollector.collectConstructors(classSource, superClass);
            if (modular) {
              inherited = MethodCollector.filterVisible(loader, inherited, null, filter);
            }
            for (Iterator it = inherited.iterator(); it.hasNext();) {
              MethodInfo info = (MethodInfo) it.next();
              String desc = info.getDescriptor();
              Class excludedClass = excludedMarkerType;
              if (excludedClass == null) {
                excludedMarkerType = excludedClass = new ExcludedMarker[0].getClass().getComponentType();
              }
              // Forwarded constructors take ExcludedMarker as an extra first argument, so any
              // superclass constructor whose descriptor already names that type is skipped rather
              // than being given a second marker.
              if (desc.indexOf(excludedClass.getName().replace('.', '/')) == -1) {
                addConstructorForward(superName, info);
              }
            }
          }
          for (Iterator it = forwardable.iterator(); it.hasNext();) {
            MethodInfo info = (MethodInfo) it.next();
            addMethodForward(superName, info);
          }
          Collection fields = MethodCollector.collectFields(classSource, superClass);
          if (modular) {
            fields = MethodCollector.filterVisibleFields(loader, fields, filter);
          }
          // Each collected superclass field gets both a getter and a setter, and each one is
          // separately subject to delegate.shouldEmit.
          for (Iterator it = fields.iterator(); it.hasNext();) {
            FieldInfo info = (FieldInfo) it.next();
            addFieldGetter(info);
            addFieldSetter(info);
          }
        }
      } catch (ClassNotFoundException e) {
        // Loading failures are wrapped in this builder's own error types; a ProxyFailure raised
        // during collection is rethrown as is.
        throw new ClassLoadFailure(e);
      } catch (ProxyFailure pf) {
        throw pf;
      } catch (NoClassDefFoundError ne) {
        throw new ClassDefFailure(ne);
      }
      // These helpers are emitted for every class, whether or not forwarding ran. The instance
      // selector is added only when the superclass has selectors of its own to reach.
      addCheckReload();
      addUpdateMethod();
      addFieldsInit();
      addStaticFieldsInit();
      addClassLiteralMethod();
      addSelector();
      addStaticSelector();
      if (superInstrumented) {
        addInstanceSelector();
      }
      addSelectorStub();
      addPackageSelector();
      addGetPackageTop();
      // The boolean __jr_check__ overload exists only with a shared accessor, which is also the
      // only case in which visitEnd adds the error constructor that calls it.
      if (RebelFeatures.isSharedAccessor()) {
        addCheckReloadFlag();
      }
      // Reached only by classes, after every member emitted in visit; interfaces return before
      // this point.
      delegate.close();
    } finally {
      // Runs on every exit, including the early return for interfaces and the wrapped exceptions.
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * The error constructor is added just before the end is passed on, since the chain accepts no
   * more members after super.visitEnd.
   */
  public void visitEnd() {
    if (!isInterface && RebelFeatures.isSharedAccessor()) {
      addErrorConstructor();
    }
    super.visitEnd();
  }

  /**
   * Returns true when a flag forces it, when the class source's loader is modular, or when any
   * class in the chain starting at superClass has a modular loader. Example: C extends B extends
   * Object, where only B's loader is modular, gives true on the first step.
   */
  protected boolean needsModularLoading() {
    if (FeatureFlags.isModularLoadingForced() || SDKIntegrationImpl.isModularClassLoader(classSource.getClassLoader())) {
      return true;
    }
    Class clazz = superClass;
    while (clazz != null) {
      if (SDKIntegrationImpl.isModularClassLoader(clazz.getClassLoader())) {
        return true;
      }
      clazz = clazz.getSuperclass();
    }
    return false;
  }

  private void addHotswapField() {
    cv.visitField(4122, "__JR_HOTSWAP__", TypeDescriptor.getDescriptor(Boolean.TYPE), null, null);
  }

  /**
   * Instance getter for __JR_FIELDS__. If the field is null, the ClassTransformer initializer code
   * runs first; both paths then read the field again after the label, so the method returns
   * whatever the field holds at that point.
   */
  private void addFieldsInit() {
    CodeBuilder mv = new CodeBuilder(
      4129,
      new MethodDescriptor(NameUtils.fieldsInitializerName(className), fieldsGetterDescriptor),
      null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 65533);
    Label end = new Label();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitFieldInsn(GETFIELD, className, "__JR_FIELDS__", fieldsDescriptor);
    // IFNONNULL: an existing fields object skips the initializer.
    mv.visitJumpInsn(IFNONNULL, end);
    ClassTransformer.emitFieldsInitializer(mv, className);
    mv.visitLabel(end);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitFieldInsn(GETFIELD, className, "__JR_FIELDS__", fieldsDescriptor);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * A static method that shares the name __JR_STATIC_FIELDS__ with the static field; JVM fields
   * and methods have separate namespaces, so both can exist.
   */
  private void addStaticFieldsInit() {
    CodeBuilder mv = new CodeBuilder(
      4105, new MethodDescriptor("__JR_STATIC_FIELDS__", staticFieldsGetterDescriptor), null, null, cv);
    mv.visitCode();
    emitJumpIf(mv, 50001);
    // The accessor is fetched only for its side effect and then popped. With checks on, this calls
    // __jr_check__, which, unless static-init checks are disabled, first runs the code that fills
    // the field read next.
    emitAccessorGet(mv);
    mv.pop();
    mv.visitFieldInsn(GETSTATIC, className, "__JR_STATIC_FIELDS__", fieldsDescriptor);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Returns this class's Class object: an LDC class constant when the version supports it,
   * otherwise a cached forName result.
   */
  private void addClassLiteralMethod() {
    CodeBuilder mv = new CodeBuilder(
      4105,
      new MethodDescriptor("__JR_CLASS__", "()Ljava/lang/Class;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    if (classLiteralSupported) {
      mv.visitLdcInsn(TypeDescriptor.fromDescriptor("L" + className + ";"));
    } else {
      // Stack trace: GETSTATIC gives [c], DUP gives [c, c], and IFNONNULL pops one copy and
      // returns c if it is set. Otherwise POP empties the stack, forName pushes C, DUP and
      // PUTSTATIC store one copy, and C is returned.
      Label end = new Label();
      mv.visitFieldInsn(GETSTATIC, className, "__JR_CLASS__", "Ljava/lang/Class;");
      mv.visitInsn(DUP);
      mv.visitJumpInsn(IFNONNULL, end);
      mv.visitInsn(POP);
      ClassTransformer.emitForName(mv, className.replace('/', '.'));
      mv.visitInsn(DUP);
      mv.visitFieldInsn(PUTSTATIC, className, "__JR_CLASS__", "Ljava/lang/Class;");
      mv.visitLabel(end);
    }
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * ACC_SYNTHETIC without ACC_STATIC makes this an instance method with package access; it returns
   * the class that ClassTransformer.emitClassLookup finds for this class's name.
   */
  private void addGetPackageTop() {
    CodeBuilder mv = new CodeBuilder(
      ACC_SYNTHETIC,
      new MethodDescriptor("__jr_get_package_top__", "()Ljava/lang/Class;"), null, null, cv);
    mv.visitCode();
    emitJumpIf(mv, 50001);
    ClassTransformer.emitClassLookup(mv, className);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private void addFieldGetter(FieldInfo info) {
    // The owner in the field instruction comes from info.owner, converted from dotted to internal
    // form.
    String fieldOwner = info.owner.getName().replace('.', '/');
    MethodDescriptor getter = new MethodDescriptor(
      NameUtils.getterName(info.name, info.descriptor, className),
      "(" + ")" + info.descriptor
    );
    emitFieldAccess(fieldOwner, info.name, info.descriptor, getter, GETFIELD);
  }

  private void addFieldSetter(FieldInfo info) {
    String fieldOwner = info.owner.getName().replace('.', '/');
    MethodDescriptor setter = new MethodDescriptor(
      NameUtils.setterName(info.name, info.descriptor, className),
      "(" + info.descriptor + ")" + "V"
    );
    emitFieldAccess(fieldOwner, info.name, info.descriptor, setter, PUTFIELD);
  }

  /**
   * Emits a public synthetic method that loads this and the accessor's arguments, then runs
   * GETFIELD or PUTFIELD. Nothing is emitted when the delegate declines the name and
   * descriptor.
   */
  private void emitFieldAccess(String fieldOwner, String fieldName, String fieldDesc, MethodDescriptor accessor, int opcode) {
    if (!delegate.shouldEmit(accessor.getName(), accessor.getDescriptor())) {
      return;
    }
    CodeBuilder mv = new CodeBuilder(
      4097,
      accessor, null, null, cv);
    mv.visitCode();
    emitJumpIf(mv, 50001);
    // For a getter the stack is [this], and GETFIELD leaves the value to return. For a setter it
    // is [this, value], and PUTFIELD leaves nothing, which matches the V return.
    mv.loadThis();
    mv.loadArgs();
    mv.visitFieldInsn(opcode, fieldOwner, fieldName, fieldDesc);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * This constructor always throws. Argument 1 of REBEL_CONSTRUCTOR_DESCRIPTOR is passed as the int
   * id to resolveSelectorError, so that argument must be an int.
   */
  protected void addErrorConstructor() {
    final int access = 4097;
    final String name = "<init>";
    final String desc = REBEL_CONSTRUCTOR_DESCRIPTOR;
    CodeBuilder mv = new CodeBuilder(
      access, new MethodDescriptor(name, desc), null, null, cv);
    mv.visitCode();
    // Any checked re-dispatch is emitted ahead of the throwing body.
    emitCheckedInvoke(mv, access, name, desc);
    emitJumpIf(mv, 65533);
    mv.visitLdcInsn(className);
    mv.loadArg(1);
    Class methodHolderClass = methodHolderType;
    if (methodHolderClass == null) {
      methodHolderType = methodHolderClass = new MethodHolder[0].getClass().getComponentType();
    }
    mv.invokeStatic(TypeDescriptor.fromClass(methodHolderClass), MethodDescriptor.fromDeclaration("NoSuchMethodError resolveSelectorError(String, int)"));
    mv.throwTop();
    mv.finishMethod();
  }

  /**
   * Emitted only when the superclass is instrumented. It exposes the superclass's __jr_selector__
   * under a per-class name, calling it with INVOKESPECIAL so that this class's own override is
   * bypassed.
   */
  private void addInstanceSelector() {
    CodeBuilder mv = new CodeBuilder(
      4097, new MethodDescriptor(NameUtils.getSpecialSelectorName(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 65531);
    mv.loadThis();
    mv.loadArgs();
    mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitJumpIf(mv, 65533);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Passes the id and argument array to the accessor's __jr_static_selector__. A
   * SelectorHelper-type exception from that call is discarded; the call then goes to the
   * superclass's static selector when it is instrumented, or else ends in the NoSuchMethodError
   * from resolveSelectorError.
   */
  private void addStaticSelector() {
    CodeBuilder mv = new CodeBuilder(
      4105, new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    emitAccessorCheck(mv);
    emitJumpIf(mv, 65531);
    // emitAccessorCheck has left the accessor on the stack, so after the id and array are loaded
    // it is the receiver of the interface call.
    mv.loadArgs();
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    Class selectorHelperClass = selectorHelperType;
    if (selectorHelperClass == null) {
      selectorHelperType = selectorHelperClass = new SelectorHelper[0].getClass().getComponentType();
    }
    mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(selectorHelperClass));
    // The protected range covers only the interface call, so failures in the accessor check are
    // not caught here.
    mv.visitLabel(tryStart);
    mv.visitMethodInsn(INVOKEINTERFACE, accessorName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(tryEnd);
    mv.visitLineNumber(65533, tryEnd);
    mv.returnValue();

    mv.visitLabel(catchBlock);
    // The handler starts with the caught exception on the stack, and it is dropped here.
    mv.pop();
    if (superInstrumented) {
      mv.visitLineNumber(65531, catchBlock);
      mv.loadArgs();
      mv.visitMethodInsn(INVOKESTATIC, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      emitJumpIf(mv, 65533);
      mv.returnValue();
    } else {
      emitJumpIf(mv, 65533);
      mv.visitLdcInsn(className);
      mv.loadArg(0);
      Class methodHolderClass = methodHolderType;
      if (methodHolderClass == null) {
        methodHolderType = methodHolderClass = new MethodHolder[0].getClass().getComponentType();
      }
      mv.invokeStatic(TypeDescriptor.fromClass(methodHolderClass), MethodDescriptor.fromDeclaration("NoSuchMethodError resolveSelectorError(String, int)"));
      mv.throwTop();
    }
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Instance counterpart of the static selector: it passes id, this and the array to the
   * accessor's three-argument __jr_selector__, with the same SelectorHelper fallback to the
   * superclass's __jr_selector__ or to a NoSuchMethodError.
   */
  private void addSelector() {
    CodeBuilder mv = new CodeBuilder(
      4097, new MethodDescriptor("__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    emitAccessorCheck(mv);
    emitJumpIf(mv, 65531);
    // Stack before the call is accessor, id, this, array, matching the
    // (ILjava/lang/Object;[Ljava/lang/Object;) descriptor on the accessor receiver.
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    Class selectorHelperClass = selectorHelperType;
    if (selectorHelperClass == null) {
      selectorHelperType = selectorHelperClass = new SelectorHelper[0].getClass().getComponentType();
    }
    mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(selectorHelperClass));
    mv.visitLabel(tryStart);
    mv.visitMethodInsn(INVOKEINTERFACE, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(tryEnd);
    mv.visitLineNumber(65533, tryEnd);
    mv.returnValue();

    mv.visitLabel(catchBlock);
    mv.pop();

    if (superInstrumented) {
      mv.visitLineNumber(65531, catchBlock);
      mv.loadThis();
      mv.loadArgs();
      // INVOKESPECIAL reaches the superclass implementation directly; a virtual call with this
      // receiver would dispatch back to this class's own __jr_selector__.
      mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      emitJumpIf(mv, 65533);
      mv.returnValue();
    } else {
      emitJumpIf(mv, 65533);
      mv.visitLdcInsn(className);
      mv.loadArg(0);
      Class methodHolderClass = methodHolderType;
      if (methodHolderClass == null) {
        methodHolderType = methodHolderClass = new MethodHolder[0].getClass().getComponentType();
      }
      mv.invokeStatic(TypeDescriptor.fromClass(methodHolderClass), MethodDescriptor.fromDeclaration("NoSuchMethodError resolveSelectorError(String, int)"));
      mv.throwTop();
    }
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Works like addSelector but has no superclass fallback: a SelectorHelper exception from the
   * accessor always ends in the NoSuchMethodError from resolveSelectorError.
   */
  private void addSelectorStub() {
    CodeBuilder mv = new CodeBuilder(
      4097, new MethodDescriptor(NameUtils.selectorStubName(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    emitAccessorCheck(mv);
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    Class selectorHelperClass = selectorHelperType;
    if (selectorHelperClass == null) {
      selectorHelperType = selectorHelperClass = new SelectorHelper[0].getClass().getComponentType();
    }
    mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(selectorHelperClass));
    mv.visitLabel(tryStart);
    mv.visitLineNumber(65531, tryStart);
    mv.visitMethodInsn(INVOKEINTERFACE, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(tryEnd);
    mv.visitLineNumber(65533, tryEnd);
    mv.returnValue();
    mv.visitLabel(catchBlock);
    mv.visitLineNumber(65533, catchBlock);
    mv.pop();
    mv.visitLdcInsn(className);
    mv.loadArg(0);
    Class methodHolderClass = methodHolderType;
    if (methodHolderClass == null) {
      methodHolderType = methodHolderClass = new MethodHolder[0].getClass().getComponentType();
    }
    mv.invokeStatic(TypeDescriptor.fromClass(methodHolderClass), MethodDescriptor.fromDeclaration("NoSuchMethodError resolveSelectorError(String, int)"));
    mv.throwTop();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Package-access counterpart of addSelector: it routes through the accessor's
   * __jr_package_selector__. When the superclass is instrumented, it falls back to the
   * superclass's __jr_package_selector__ through INVOKESPECIAL.
   */
  private void addPackageSelector() {
    // ACC_SYNTHETIC only, so this method is package-private.
    CodeBuilder mv = new CodeBuilder(
      ACC_SYNTHETIC,
      new MethodDescriptor("__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    emitAccessorCheck(mv);
    emitJumpIf(mv, 65531);
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label catchBlock = new Label();
    Class selectorHelperClass = selectorHelperType;
    if (selectorHelperClass == null) {
      selectorHelperType = selectorHelperClass = new SelectorHelper[0].getClass().getComponentType();
    }
    mv.visitTryCatchBlock(tryStart, tryEnd, catchBlock, TypeDescriptor.getInternalName(selectorHelperClass));
    mv.visitLabel(tryStart);
    mv.visitMethodInsn(INVOKEINTERFACE, accessorName, "__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(tryEnd);
    mv.visitLineNumber(65533, tryEnd);
    mv.returnValue();

    mv.visitLabel(catchBlock);
    mv.pop();
    if (superInstrumented) {
      mv.visitLineNumber(65531, catchBlock);
      mv.loadThis();
      mv.loadArgs();
      mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), "__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
      emitJumpIf(mv, 65533);
      mv.returnValue();
    } else {
      emitJumpIf(mv, 65533);
      mv.visitLdcInsn(className);
      mv.loadArg(0);
      Class methodHolderClass = methodHolderType;
      if (methodHolderClass == null) {
        methodHolderType = methodHolderClass = new MethodHolder[0].getClass().getComponentType();
      }
      mv.invokeStatic(TypeDescriptor.fromClass(methodHolderClass), MethodDescriptor.fromDeclaration("NoSuchMethodError resolveSelectorError(String, int)"));
      mv.throwTop();
    }
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Expects an accessor reference on the stack and jumps to done with it if it is non-null.
   * Otherwise it pops the null, calls newAccessor(false) on __JR_CLASS_MANAGER__ and reads
   * __JR_ACCESSOR__ again, so both paths reach done with exactly one reference on the stack.
   */
  private void emitAccessorLoad(CodeBuilder mv, Label done) {
    mv.dup();
    mv.ifNonNull(done);
    mv.pop();
    Class managerClass = classManagerType;
    if (managerClass == null) {
      classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
    }
    mv.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass));
    mv.visitInsn(ICONST_0);
    Class managerClass2 = classManagerType;
    if (managerClass2 == null) {
      classManagerType = managerClass2 = new ClassManager[0].getClass().getComponentType();
    }
    mv.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(managerClass2), "newAccessor", "(Z)V");
    mv.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
  }

  /**
   * Pushes the accessor, through __jr_check__ when checks are on, and asks the class manager for a
   * new one if it is null; done is placed here, so callers are left with one reference on the
   * stack.
   */
  private void emitAccessorCheck(CodeBuilder mv) {
    emitAccessorGet(mv);
    Label done = new Label();
    emitAccessorLoad(mv, done);
    mv.visitLabel(done);
  }

  /**
   * Emits a prologue that calls __jr_check__(true). A null result falls through to the method's
   * own code; a non-null one re-invokes the same method with the same receiver and arguments and
   * returns its result, using INVOKESPECIAL for instance members and INVOKESTATIC for static ones.
   * With checks off, nothing is emitted.
   */
  protected void emitCheckedInvoke(MethodEmitter me, int access, String name, String desc) {
    if (!checkEnabled) {
      return;
    }
    CodeBuilder mv = new CodeBuilder(me, access, name, desc);
    Label next = new Label();
    emitJumpIf(me, 65532);
    emitCheckTrue(me);
    // IFNULL consumes the check result.
    mv.visitJumpInsn(IFNULL, next);
    emitJumpIf(me, 65531);
    if ((access & ACC_STATIC) == 0) {
      mv.loadThis();
    }
    mv.loadArgs();
    mv.visitMethodInsn((access & ACC_STATIC) == 0 ? INVOKESPECIAL : INVOKESTATIC,
      className, name, desc);
    mv.returnValue();
    mv.visitLabel(next);
  }

  /**
   * With checks off this is a bare read of __JR_ACCESSOR__; with checks on it calls the
   * no-argument __jr_check__, which returns that field after any reload check.
   */
  private void emitAccessorGet(MethodEmitter me) {
    if (!checkEnabled) {
      me.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
      return;
    }
    emitJumpIf(me, 65532);
    me.visitMethodInsn(INVOKESTATIC, className, "__jr_check__", "()L" + accessorName + ";");
  }

  private void emitCheckTrue(MethodEmitter me) {
    emitCheckFlag(me, true);
  }

  /**
   * onlyIfCounterChanged becomes the boolean passed to __jr_check__(Z): true makes it return null
   * at once when the counter is unchanged, while false forces the check. With checks off, null is
   * pushed, so callers always get one reference.
   */
  private void emitCheckFlag(MethodEmitter me, boolean onlyIfCounterChanged) {
    if (!checkEnabled) {
      me.visitInsn(ACONST_NULL);
      return;
    }
    emitJumpIf(me, 65532);
    me.visitInsn(onlyIfCounterChanged ? ICONST_1 : ICONST_0);
    me.visitMethodInsn(INVOKESTATIC, className, "__jr_check__", "(Z)L" + accessorName + ";");
  }

  /**
   * Static no-argument __jr_check__. If CounterHolder.counter differs from _JR_CHECK_COUNTER_, it
   * stores the new value and calls checkReload on the class manager when one is set. Every path
   * ends by returning the current __JR_ACCESSOR__.
   */
  private void addCheckReload() {
    MethodEmitter me = cv.visitMethod(
      4108,
      "__jr_check__", "()L" + accessorName + ";", null, null);
    me.visitCode();
    // The static init code is guarded by a null test on __JR_STATIC_FIELDS__, so after its first
    // run it costs one field read.
    if (!RebelFeatures.isStaticInitCheckDisabled()) {
      emitStaticInit(me);
    }
    Label next = new Label();
    Class counterClass = counterHolderType;
    if (counterClass == null) {
      counterHolderType = counterClass = new CounterHolder[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(counterClass), "counter", "I");
    me.visitFieldInsn(GETSTATIC, className, "_JR_CHECK_COUNTER_", "I");
    // IF_ICMPEQ: an unchanged counter skips straight to returning the accessor.
    me.visitJumpInsn(IF_ICMPEQ, next);
    emitJumpIf(me, 50001);
    Class counterClass2 = counterHolderType;
    if (counterClass2 == null) {
      counterHolderType = counterClass2 = new CounterHolder[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(counterClass2), "counter", "I");
    // The counter is stored before checkReload runs, so a nested __jr_check__ made during
    // checkReload finds the counters equal and returns without checking again.
    me.visitFieldInsn(PUTSTATIC, className, "_JR_CHECK_COUNTER_", "I");
    Class managerClass = classManagerType;
    if (managerClass == null) {
      classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass));
    // Every jump to next arrives with an empty stack, as the merge there needs: IF_ICMPEQ and
    // IFNULL pop their operands, and checkReload returns void.
    me.visitJumpInsn(IFNULL, next);
    emitJumpIf(me, 50002);
    Class managerClass2 = classManagerType;
    if (managerClass2 == null) {
      classManagerType = managerClass2 = new ClassManager[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass2));
    Class managerClass3 = classManagerType;
    if (managerClass3 == null) {
      classManagerType = managerClass3 = new ClassManager[0].getClass().getComponentType();
    }
    me.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(managerClass3), "checkReload", "()V");
    me.visitLabel(next);
    me.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    me.visitInsn(ARETURN);
    me.visitMaxs(0, 0);
    me.visitEnd();
  }

  /**
   * Boolean overload of __jr_check__. It returns the new accessor when checkReload replaced
   * __JR_ACCESSOR__. It returns null when the flag is true and the counter is unchanged, when no
   * class manager is set, when the accessor stayed the same, or, with hotswap, when
   * isPartiallyReloaded was true.
   */
  private void addCheckReloadFlag() {
    MethodEmitter me = cv.visitMethod(
      4108, "__jr_check__", "(Z)L" + accessorName + ";", null, null);
    me.visitCode();
    Label nullResult = new Label();
    Label doCheck = new Label();
    Label changed = new Label();
    Label end = new Label();
    // The argument is local 0 because the method is static; false skips the counter comparison and
    // always goes on to check.
    me.visitVarInsn(ILOAD, 0);
    me.visitJumpInsn(IFEQ, doCheck);
    Class counterClass = counterHolderType;
    if (counterClass == null) {
      counterHolderType = counterClass = new CounterHolder[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(counterClass), "counter", "I");
    me.visitFieldInsn(GETSTATIC, className, "_JR_CHECK_COUNTER_", "I");
    me.visitJumpInsn(IF_ICMPEQ, nullResult);
    me.visitLabel(doCheck);
    emitJumpIf(me, 50001);
    Class counterClass2 = counterHolderType;
    if (counterClass2 == null) {
      counterHolderType = counterClass2 = new CounterHolder[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(counterClass2), "counter", "I");
    me.visitFieldInsn(PUTSTATIC, className, "_JR_CHECK_COUNTER_", "I");
    Class managerClass = classManagerType;
    if (managerClass == null) {
      classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass));
    me.visitJumpInsn(IFNULL, nullResult);
    emitJumpIf(me, 50002);
    // With hotswap, the isPartiallyReloaded result sits at the bottom of the stack for the rest of
    // the method, which is why the later paths pop or swap it.
    if (RebelFeatures.isHotswapEnabled()) {
      Class managerClass2 = classManagerType;
      if (managerClass2 == null) {
        classManagerType = managerClass2 = new ClassManager[0].getClass().getComponentType();
      }
      me.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass2));
      Class managerClass3 = classManagerType;
      if (managerClass3 == null) {
        classManagerType = managerClass3 = new ClassManager[0].getClass().getComponentType();
      }
      me.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(managerClass3), "isPartiallyReloaded", "()Z");
    }
    // The accessor read before checkReload stays on the stack so it can be compared with the one
    // read after it.
    me.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    Class managerClass4 = classManagerType;
    if (managerClass4 == null) {
      classManagerType = managerClass4 = new ClassManager[0].getClass().getComponentType();
    }
    me.visitFieldInsn(GETSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass4));
    Class managerClass5 = classManagerType;
    if (managerClass5 == null) {
      classManagerType = managerClass5 = new ClassManager[0].getClass().getComponentType();
    }
    me.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(managerClass5), "checkReload", "()V");
    me.visitFieldInsn(GETSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    // DUP_X1 keeps a copy of the new accessor below the pair compared by IF_ACMPNE.
    me.visitInsn(DUP_X1);
    // Example stack with hotswap: [flag, old, new] becomes [flag, new, old, new] after DUP_X1, and
    // IF_ACMPNE leaves [flag, new].
    me.visitJumpInsn(IF_ACMPNE, changed);
    // When the accessor is unchanged, every remaining value is popped so the stack is empty when
    // it merges with the earlier jumps to nullResult.
    if (RebelFeatures.isHotswapEnabled()) {
      me.visitInsn(POP);
    }
    me.visitInsn(POP);
    me.visitLabel(nullResult);
    me.visitInsn(ACONST_NULL);
    me.visitJumpInsn(GOTO, end);
    me.visitLabel(changed);
    if (RebelFeatures.isHotswapEnabled()) {
      // SWAP brings the flag to the top. A false flag (IFEQ) returns the new accessor; a true one
      // discards it and returns null.
      me.visitInsn(SWAP);
      me.visitJumpInsn(IFEQ, end);
      me.visitInsn(POP);
      me.visitInsn(ACONST_NULL);
    }
    me.visitLabel(end);
    me.visitInsn(ARETURN);
    me.visitMaxs(0, 0);
    me.visitEnd();
  }

  /**
   * Static setter for __JR_ACCESSOR__; the maxs are one stack slot and one local, for its single
   * reference argument.
   */
  private void addUpdateMethod() {
    MethodEmitter me = cv.visitMethod(
      4105,
      "__jr_update__", "(L" + accessorName + ";)V", null, null);
    me.visitCode();
    me.visitVarInsn(ALOAD, 0);
    me.visitFieldInsn(PUTSTATIC, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    me.visitInsn(RETURN);
    me.visitMaxs(1, 1);
    me.visitEnd();
  }

  /**
   * Writes <clinit>. An interface that already had one keeps the wrapped original and gets nothing
   * here; a class gets the static init code followed by a call to __rebel_clinit, the name under
   * which visitClinit has the delegate place a class's own initializer body.
   */
  protected void addStaticInit() {
    if (hasStaticInit && isInterface) {
      return;
    }
    // Only classes with no static initializer of their own reach delegate.finish here.
    if (!hasStaticInit && !isInterface) {
      finishDelegate();
    }
    CodeBuilder mv = new CodeBuilder(ACC_STATIC, new MethodDescriptor("<clinit>", "()V"), null, null, cv);
    mv.visitCode();
    emitStaticInit(mv);
    if (!isInterface) {
      mv.visitMethodInsn(INVOKESTATIC, className, "__rebel_clinit", "()V");
    }
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private void finishDelegate() {
    delegate.finish();
  }

  /**
   * Wraps the writer of the interface's own <clinit> so that a ClinitListener on this builder is
   * attached to it.
   */
  private MethodEmitter newClinitWrapper(int access, String name, String desc, String signature, String[] exceptions) {
    return new ClinitWrapper(
      super.visitMethod(access, name, desc, signature, exceptions),
      true, new ClinitListener(this), null);
  }

  /**
   * Records that a static initializer exists. An interface keeps its <clinit>, wrapped; a class
   * has its body redirected by the delegate into __rebel_clinit, which the <clinit> generated by
   * addStaticInit calls.
   */
  protected MethodEmitter visitClinit(int access, String name, String desc, String signature, String[] exceptions) {
    hasStaticInit = true;
    if (isInterface) {
      return newClinitWrapper(access, name, desc, signature, exceptions);
    }
    return delegate.createClinit(9,
      "__rebel_clinit", desc, signature, exceptions);
  }

  /**
   * Emits code guarded by __JR_STATIC_FIELDS__ being null. It creates and stores a
   * StaticFieldsHolder first, so a re-entry during the rest of the block skips it.
   */
  void emitStaticInit(MethodEmitter mv) {
    Label next = new Label();
    mv.visitFieldInsn(GETSTATIC, className, "__JR_STATIC_FIELDS__", fieldsDescriptor);
    mv.visitJumpInsn(IFNONNULL, next);
    Class staticFieldsHolderClass = staticFieldsHolderType;
    if (staticFieldsHolderClass == null) {
      staticFieldsHolderType = staticFieldsHolderClass = new StaticFieldsHolder[0].getClass().getComponentType();
    }
    mv.visitTypeInsn(NEW, TypeDescriptor.getInternalName(staticFieldsHolderClass));
    mv.visitInsn(DUP);
    Class staticFieldsHolderClass2 = staticFieldsHolderType;
    if (staticFieldsHolderClass2 == null) {
      staticFieldsHolderType = staticFieldsHolderClass2 = new StaticFieldsHolder[0].getClass().getComponentType();
    }
    mv.visitMethodInsn(INVOKESPECIAL, TypeDescriptor.getInternalName(staticFieldsHolderClass2), "<init>", "()V");
    mv.visitFieldInsn(PUTSTATIC, className, "__JR_STATIC_FIELDS__", fieldsDescriptor);
    // Interfaces have no __JR_CLASS_MANAGER__ field, so the manager returned by initClassManager
    // is popped. Classes store it and then call newAccessor(true).
    if ((getAccess() & ACC_INTERFACE) != 0) {
      ClassTransformer.emitRuntimeLoad(mv, classSource);
      mv.visitLdcInsn(className.replace('/', '.'));
      Class rebelRuntimeClass2 = rebelRuntimeType;
      if (rebelRuntimeClass2 == null) {
        rebelRuntimeType = rebelRuntimeClass2 = new RebelRuntime[0].getClass().getComponentType();
      }
      Class managerClass = classManagerType;
      if (managerClass == null) {
        classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(rebelRuntimeClass2), "initClassManager", "(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(managerClass));
      mv.visitInsn(POP);
      mv.visitLabel(next);
    } else {
      // The check counter starts at the current CounterHolder.counter value, so the first counter
      // comparison in __jr_check__ sees no change.
      Class counterClass = counterHolderType;
      if (counterClass == null) {
        counterHolderType = counterClass = new CounterHolder[0].getClass().getComponentType();
      }
      mv.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(counterClass), "counter", "I");
      mv.visitFieldInsn(PUTSTATIC, className, "_JR_CHECK_COUNTER_", "I");
      emitJumpIf(mv, 50001);
      ClassTransformer.emitRuntimeLoad(mv, classSource);
      emitJumpIf(mv, 50002);
      mv.visitLdcInsn(className.replace('/', '.'));
      Class rebelRuntimeClass = rebelRuntimeType;
      if (rebelRuntimeClass == null) {
        rebelRuntimeType = rebelRuntimeClass = new RebelRuntime[0].getClass().getComponentType();
      }
      Class managerClass = classManagerType;
      if (managerClass == null) {
        classManagerType = managerClass = new ClassManager[0].getClass().getComponentType();
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(rebelRuntimeClass), "initClassManager", "(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(managerClass));
      // DUP keeps the manager on the stack after it is stored, as the receiver of newAccessor.
      mv.visitInsn(DUP);
      Class managerClass2 = classManagerType;
      if (managerClass2 == null) {
        classManagerType = managerClass2 = new ClassManager[0].getClass().getComponentType();
      }
      mv.visitFieldInsn(PUTSTATIC, className, "__JR_CLASS_MANAGER__", TypeDescriptor.getDescriptor(managerClass2));
      emitJumpIf(mv, 50003);
      mv.visitInsn(ICONST_1);
      Class managerClass3 = classManagerType;
      if (managerClass3 == null) {
        classManagerType = managerClass3 = new ClassManager[0].getClass().getComponentType();
      }
      mv.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(managerClass3), "newAccessor", "(Z)V");
      mv.visitLabel(next);
    }
  }

  /**
   * Hands method creation to the delegate with the original and expected values unchanged.
   */
  protected MethodEmitter delegateMethod(int original, int expected, String name, String desc, String signature, String[] exceptions) {
    return delegate.createMethod(original, expected, name, desc, signature, exceptions);
  }

  protected void delegateField(int access, String name, String desc) {
    delegate.addField(access, name, desc);
  }

  /**
   * Emits a body that calls the superclass version of name and desc. For an instance method it is
   * a direct INVOKESPECIAL when the method is in proxiedMethods, otherwise the superclass's
   * __jr_selector__ with the methodIndex id and boxed arguments when the superclass is
   * instrumented, otherwise a NoSuchMethodError. Static methods skip the direct case.
   */
  protected void emitSuperCall(CodeBuilder mv, int access, String name, String desc) {
    if ((access & ACC_STATIC) == 0) {
      if (proxiedMethods.contains(new MethodInfo(name, desc))) {
        mv.loadThis();
        mv.loadArgs();
        mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), name, desc);
        mv.returnValue();
      } else if (superInstrumented) {
        mv.loadThis();
        mv.push(ConstantFactory.methodIndex(name, desc));
        mv.loadArgArray();
        mv.visitMethodInsn(INVOKESPECIAL, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        ClassTransformer.emitResultCast(mv, desc);
        mv.returnValue();
      } else {
        Class errorClass = noSuchMethodErrorType;
        if (errorClass == null) {
          noSuchMethodErrorType = errorClass = new NoSuchMethodError[0].getClass().getComponentType();
        }
        mv.newInstance(TypeDescriptor.fromClass(errorClass));
        mv.dup();
        // The message is className, a dot, the name and the descriptor; example: a/B, run and ()V
        // give a/B.run()V.
        mv.visitLdcInsn(className + '.' + name + desc);
        Class errorInitClass = noSuchMethodErrorType;
        if (errorInitClass == null) {
          noSuchMethodErrorType = errorInitClass = new NoSuchMethodError[0].getClass().getComponentType();
        }
        mv.invokeConstructor(TypeDescriptor.fromClass(errorInitClass), MethodDescriptor.fromDeclaration("void <init>(String)"));
        mv.throwTop();
      }
    } else {
      if (superInstrumented) {
        mv.push(ConstantFactory.methodIndex(name, desc));
        mv.loadArgArray();
        mv.visitMethodInsn(INVOKESTATIC, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        ClassTransformer.emitResultCast(mv, desc);
        mv.returnValue();
      } else {
        Class errorClass = noSuchMethodErrorType;
        if (errorClass == null) {
          noSuchMethodErrorType = errorClass = new NoSuchMethodError[0].getClass().getComponentType();
        }
        mv.newInstance(TypeDescriptor.fromClass(errorClass));
        mv.dup();
        mv.visitLdcInsn(className + '.' + name + desc);
        Class errorInitClass = noSuchMethodErrorType;
        if (errorInitClass == null) {
          noSuchMethodErrorType = errorInitClass = new NoSuchMethodError[0].getClass().getComponentType();
        }
        mv.invokeConstructor(TypeDescriptor.fromClass(errorInitClass), MethodDescriptor.fromDeclaration("void <init>(String)"));
        mv.throwTop();
      }
    }
  }

  protected MethodEmitter createMethodVisitor(int access, String name, String desc, String signature, String[] exceptions) {
    return delegate.createMethodVisitor(access, name, desc, signature, exceptions);
  }

  /**
   * Adds a constructor whose descriptor is the superclass constructor's with ExcludedMarker
   * prepended; it passes the other arguments straight to that superclass constructor.
   */
  private void addConstructorForward(String superName, MethodInfo info) {
    if (!delegate.shouldEmit(info.getName(), info.getDescriptor())) {
      return;
    }
    String desc = info.getDescriptor();
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    Class excludedMarker = excludedMarkerType;
    if (excludedMarker == null) {
      excludedMarkerType = excludedMarker = new ExcludedMarker[0].getClass().getComponentType();
    }
    String newDesc = SignatureUtils.withFirstArg(TypeDescriptor.fromClass(excludedMarker), desc);
    CodeBuilder mv = new CodeBuilder(
      4100,
      new MethodDescriptor("<init>", newDesc), null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    mv.loadThis();
    // args.length comes from the original descriptor, so the range starting at argument 1 covers
    // exactly the original arguments and skips the marker.
    mv.loadArgsRange(1, args.length);
    mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", desc);
    mv.returnValue();
    mv.finishMethod();
  }

  /**
   * Adds a method, named by NameUtils.proxyName, that has the superclass method's descriptor and
   * calls the superclass implementation with INVOKESPECIAL, so that implementation is reached even
   * when this class overrides it.
   */
  protected void addMethodForward(String superName, MethodInfo info) {
    if (!delegate.shouldEmit(info.getName(), info.getDescriptor())) {
      return;
    }
    CodeBuilder mv = new CodeBuilder(
      4100,
      new MethodDescriptor(NameUtils.proxyName(info.getName(), info.getDescriptor(), className), info.getDescriptor()),
      null, null, cv
    );
    mv.visitCode();
    emitJumpIf(mv, 50001);
    mv.loadThis();
    mv.loadArgs();
    mv.visitMethodInsn(INVOKESPECIAL, superName, info.getName(), info.getDescriptor());
    mv.returnValue();
    mv.finishMethod();
  }

  /** Places a fresh label and marks it with the given synthetic line number. */
  protected void emitJumpIf(MethodEmitter me, int line) {
    Label label = new Label();
    me.visitLabel(label);
    me.visitLineNumber(line, label);
  }
}
