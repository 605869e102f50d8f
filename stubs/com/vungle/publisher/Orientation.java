// Stand-in for the Vungle ad orientations.
package com.vungle.publisher;

public enum Orientation { autoRotate }
