// Stand-in for the Facebook SDK's DialogError: the error type a DialogListener receives.
package com.facebook.android;

public class DialogError extends Throwable
{
}
