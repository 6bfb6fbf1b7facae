package com.talnolio.javarebel;

/**
 * Descriptors of the members that transformed classes get.
 */
public interface ClassBytesTransformer {
  /** Type of __JR_FIELDS__ and __JR_STATIC_FIELDS__, which hold added fields. */
  String fieldsDescriptor = "Lcom/talnolio/javarebel/StaticFieldsHolder;";
  String fieldsGetterDescriptor = "()" + fieldsDescriptor;
  String staticFieldsGetterDescriptor = "()" + fieldsDescriptor;
  /** The constructor reached through the constructor selector: (null, method index, arguments). */
  String REBEL_CONSTRUCTOR_DESCRIPTOR = "(Lcom/talnolio/javarebel/SelectorHelper;I[Ljava/lang/Object;)V";
}
