/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.calnelia.ravza;

public abstract class ReservedBaseR {}
