// Stand-in for the Supersonic reward placement.
package com.supersonic.mediationsdk.model;

public class Placement {}
