/*
 * BasicFilter whose input texture id is set directly.
 */
package com.talvetra.mncertification.gl;

public class NormalFilter extends BasicFilter {

    public void setTextIn(int in) {
        texture_in = in;
    }
}
