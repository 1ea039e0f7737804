// Stand-in for the scanner SDK's keep marker, which can't be had: a plain marker interface.
package com.momo.xscan.utils.keepflag;

/**
 * Marks classes whose members an obfuscator must keep.
 */
public interface KeepAllFlagInterface {
}
