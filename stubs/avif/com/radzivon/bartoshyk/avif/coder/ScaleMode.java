/* Stand-in for avif-coder's ScaleMode (see HeifCoder): FIT keeps the aspect ratio. */
package com.radzivon.bartoshyk.avif.coder;

public enum ScaleMode { FIT }
