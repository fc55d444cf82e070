/*
 * Holds localized message strings for the ISO 8583 plugin: when the class loads, Eclipse NLS
 * assigns each public static String field the value of the same-named key in the bundle.
 */
package com.talnoro.iso8583.nls;

import org.eclipse.osgi.util.NLS;

public class GHMessages extends NLS {
    /**
     * Bundle base name, resolved as a properties file on the classpath.
     */
    private static final String BUNDLE_NAME= "com.talnoro.iso8583.nls.GHMessages"; //$NON-NLS-1$

    /**
     * Field names are the bundle keys, so renaming a field needs the same change to its key.
     */
    public static String ISO8583Plugin_Description;

    

    public static String CollapseErrorHandler_ErrorAtPath;
    public static String CollapseErrorHandler_WarningAtPath;

    public static String ISO8583ContentExpander_NoMessageSchema;
    public static String ISO8583ContentExpander_NoRootElementName;
    public static String ISO8583ContentExpander_NoRootElementNameSpace;
    public static String ISO8583ContentExpander_NoSchema;
    public static String ISO8583ContentExpander_ParseFaile;
    public static String ISO8583ContentExpander_ParseFailUnknownRootElement;
    public static String ISO8583ContentExpander_SerializeUnknownObject;

	public static String ISO8583PacketiserPlugin_displayName;
	public static String ISO8583PacketiserPanel_SelectSchema;
	public static String ISO8583Packetiser_InvaidSchema;
	public static String ISO8583_FailedParsing;

    static {
        // Fills the fields by reflection before any is read.
        NLS.initializeMessages(BUNDLE_NAME, GHMessages.class);
    }

    /**
     * Never instantiated; only the static fields are used.
     */
    private GHMessages() {}
}
