// Stand-in for the Millennial Media ad request.
package com.millennialmedia.android;

public class MMRequest {}
