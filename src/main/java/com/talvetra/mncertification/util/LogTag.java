/*
 * Two string prefixes for log tags, a common one and a certification one.
 */
package com.talvetra.mncertification.util;

public interface LogTag {

    String COMMON = "MNFC-";

    String CER = "CERTI-";
}
