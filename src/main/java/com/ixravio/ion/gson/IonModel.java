/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixravio.ion.gson;

public class IonModel
{
}
