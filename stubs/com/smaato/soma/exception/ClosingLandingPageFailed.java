// Stand-in for the Smaato landing-page exception.
package com.smaato.soma.exception;

public class ClosingLandingPageFailed extends Exception {}
