// Stand-in for the model center's listener types, which can't be had.
package com.talvetra.cvcenter.interfaces;

import java.util.Map;

public interface DetectorListener {

    interface OnDetectorPreparedListener {
        /**
         * Each requested detector type with whether its model loaded.
         */
        void onPrepared(Map<Integer, Boolean> result);
    }
}
