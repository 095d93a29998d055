/* Stand-in for avif-coder's ScalingQuality (see HeifCoder): the one value the app passes. */
package com.radzivon.bartoshyk.avif.coder;

public enum ScalingQuality { DEFAULT }
