// Stand-in for the host's schema model: the simple types that field values have.
package com.ibm.rational.rit.spi.common.type;

public final class JavaTypes {
	public static final SimpleType STRING = new SimpleType("String"); //$NON-NLS-1$
	public static final SimpleType BOOLEAN = new SimpleType("Boolean"); //$NON-NLS-1$
	public static final SimpleType DECIMAL = new SimpleType("BigDecimal"); //$NON-NLS-1$
	public static final SimpleType FLOAT = new SimpleType("Float"); //$NON-NLS-1$
	public static final SimpleType DOUBLE = new SimpleType("Double"); //$NON-NLS-1$
	public static final SimpleType DATETIME = new SimpleType("DateTime"); //$NON-NLS-1$
	public static final SimpleType TIME = new SimpleType("Time"); //$NON-NLS-1$
	public static final SimpleType DATE = new SimpleType("Date"); //$NON-NLS-1$
	public static final SimpleType BYTE_ARRAY = new SimpleType("byte[]"); //$NON-NLS-1$
	public static final SimpleType LONG = new SimpleType("Long"); //$NON-NLS-1$
	public static final SimpleType INT = new SimpleType("Integer"); //$NON-NLS-1$
	public static final SimpleType SHORT = new SimpleType("Short"); //$NON-NLS-1$
	public static final SimpleType BYTE = new SimpleType("Byte"); //$NON-NLS-1$

	private JavaTypes() {
	}
}
