/*
 * Declares no members; PreferenceHelperImpl implements it as the preference store type.
 */
package com.ixravio.ion.util;

public interface PreferenceHelper
{
}
