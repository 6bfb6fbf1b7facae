package com.talnolio.javarebel;

/**
 * The accessor that generated code dispatches selector calls to. An implementation throws
 * SelectorHelper for an id it does not handle.
 */
public interface AccessorBase {

  Object __jr_static_selector__(int id, Object[] args);

  Object __jr_selector__(int id, Object self, Object[] args);

  Object __jr_package_selector__(int id, Object self, Object[] args);
}
