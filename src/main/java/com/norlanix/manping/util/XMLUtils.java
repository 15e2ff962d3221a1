/*
 * Declares integer constants for two XML list types and a static parse method taking a file.
 */
package com.norlanix.manping.util;

import java.io.File;

public class XMLUtils
{
    public static final int XML_TYPE_VERSION_LIST    = 0;
    public static final int XML_TYPE_OVERSION_LIST   = 1;
    
    public static void parse (File xmlFile)
    {
    }
}
