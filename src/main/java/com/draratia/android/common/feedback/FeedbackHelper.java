/*
 * Declares an empty class with no members or behavior.
 */
package com.draratia.android.common.feedback;

public class FeedbackHelper {
}
