/*
 * Declares an abstract class whose static init method does nothing.
 */
package com.calnelia.ravza;

public abstract class ReservedHelperC {
    public static void init() {}
}
