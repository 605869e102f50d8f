// Stand-in for the Smaato ad dimensions.
package com.smaato.soma;

public enum AdDimension { DEFAULT }
