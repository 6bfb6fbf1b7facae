/*
 * Fixed set of the eight JVM primitive types. Each carries what is needed to generate bytecode for
 * that type: the descriptor letter, the wrapper class, the boxing and unboxing method details, the
 * load and return opcodes, and the local-slot width. The instances are static constants with
 * ordinals 0 to 7, and fromName looks one up by the name each passes to the superclass.
 */
package com.talnolio.javarebel;

public final class PrimitiveType extends EnumBase implements BytecodeTransformer {

	/**
	 * Per the JVM instruction set, byte, char, short, boolean and int all use the int load and
	 * return opcodes. Long and double take two local slots.
	 */
	public static final PrimitiveType BYTE = new PrimitiveType("B", 0, "B", "java/lang/Byte", "(B)Ljava/lang/Byte;", ILOAD, 1, IRETURN,
			"byteValue", "()B", Byte.TYPE, Byte.class);
	public static final PrimitiveType CHAR = new PrimitiveType("C", 1, "C", "java/lang/Character", "(C)Ljava/lang/Character;", ILOAD, 1, IRETURN,
			"charValue", "()C", Character.TYPE, Character.class);
	public static final PrimitiveType DOUBLE = new PrimitiveType("D", 2, "D", "java/lang/Double", "(D)Ljava/lang/Double;", DLOAD, 2, DRETURN,
			"doubleValue", "()D", Double.TYPE, Double.class);
	public static final PrimitiveType FLOAT = new PrimitiveType("F", 3, "F", "java/lang/Float", "(F)Ljava/lang/Float;", FLOAD, 1, FRETURN,
			"floatValue", "()F", Float.TYPE, Float.class);
	public static final PrimitiveType INT = new PrimitiveType("I", 4, "I", "java/lang/Integer", "(I)Ljava/lang/Integer;", ILOAD, 1, IRETURN,
			"intValue", "()I", Integer.TYPE, Integer.class);
	public static final PrimitiveType LONG = new PrimitiveType("J", 5, "J", "java/lang/Long", "(J)Ljava/lang/Long;", LLOAD, 2, LRETURN,
			"longValue", "()J", Long.TYPE, Long.class);
	public static final PrimitiveType SHORT = new PrimitiveType("S", 6, "S", "java/lang/Short", "(S)Ljava/lang/Short;", ILOAD, 1, IRETURN,
			"shortValue", "()S", Short.TYPE, Short.class);
	public static final PrimitiveType BOOLEAN = new PrimitiveType("Z", 7, "Z", "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", ILOAD, 1, IRETURN,
			"booleanValue", "()Z", Boolean.TYPE, Boolean.class);
	/**
	 * The descriptor letter, the same string each constant passes to the superclass as its name.
	 */
	public final String typeCode;
	public final String boxClassName;
	public final String boxMethodDesc;
	public final int loadOpcode;
	public final int slotSize;
	public final int returnOpcode;
	public final String unboxMethod;
	public final String unboxDesc;
	public final Class primitiveClass;
	public final Class boxClass;
	private static final PrimitiveType[] VALUES;

	/**
	 * Finds <code>PrimitiveType</code> by its name ("B", "C", etc...).
	 * 
	 * @param value
	 *          name of the type.
	 */

	public static PrimitiveType fromName(String value) {
		return (PrimitiveType) valueOf(PrimitiveType.class, value);
	}

	private PrimitiveType(String name, int ordinal, String typeCode, String boxClassName, String boxMethodDesc, int loadOpcode,
			int slotSize, int returnOpcode, String unboxMethod, String unboxDesc, Class primitiveClass, Class boxClass) {
		super(name, ordinal);
		this.typeCode = typeCode;
		this.boxClassName = boxClassName;
		this.boxMethodDesc = boxMethodDesc;
		this.loadOpcode = loadOpcode;
		this.slotSize = slotSize;
		this.returnOpcode = returnOpcode;
		this.unboxMethod = unboxMethod;
		this.unboxDesc = unboxDesc;
		this.primitiveClass = primitiveClass;
		this.boxClass = boxClass;
	}

	/**
	 * Emits a static call to the wrapper's valueOf using boxMethodDesc. For INT, this makes the
	 * generated code turn an int on the operand stack into an Integer via (I)Ljava/lang/Integer;.
	 */
	public void emitBoxing(MethodEmitter emitter) {
		emitter.visitMethodInsn(INVOKESTATIC, boxClassName, "valueOf", boxMethodDesc);
	}

	static {
		// Holds the constants in ordinal order, BYTE at 0 through BOOLEAN at 7, matching the
		// ordinal given in each constructor call.
		VALUES = (new PrimitiveType[] { BYTE, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT, BOOLEAN });
	}
}
