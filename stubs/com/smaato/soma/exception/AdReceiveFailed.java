// Stand-in for the Smaato ad-receive exception.
package com.smaato.soma.exception;

public class AdReceiveFailed extends Exception {}
