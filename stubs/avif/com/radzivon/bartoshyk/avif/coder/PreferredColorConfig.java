/* Stand-in for avif-coder's PreferredColorConfig (see HeifCoder): the one value the app passes. */
package com.radzivon.bartoshyk.avif.coder;

public enum PreferredColorConfig { RGBA_8888 }
