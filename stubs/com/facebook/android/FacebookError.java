// Stand-in for the Facebook SDK's FacebookError: the error type a DialogListener receives.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
}
