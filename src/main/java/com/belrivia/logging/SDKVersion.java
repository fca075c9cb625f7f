/*
 * Constant strings naming the library's release number, build number and their combined form.
 */
package com.belrivia.logging;

public class SDKVersion {

    public static final String LIBRARY_VERSION = "4.0.0";
    public static final String LIBRARY_BUILD_VERSION = "001";
    public static final String LIBRARY_WHOLE_VERSION = "4.0.0.001";

}
