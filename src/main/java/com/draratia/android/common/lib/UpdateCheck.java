/*
 * Declares an empty class with no members or behavior.
 */
package com.draratia.android.common.lib;

public class UpdateCheck {
}
