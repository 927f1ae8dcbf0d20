/*
 * Declares an abstract class whose static init method does nothing.
 */
package com.calnelia.ravza;

public abstract class ReservedHelperK {
    public static void init() {}
}
