/*
 * Two callbacks, one for each direction of a focus change; a loss also says whether lowering the
 * volume is enough.
 */
package com.mivorio.dev891087.app1017944;

/**
 * Told by AudioFocusHelper when this app gains or loses audio focus. canDuck means another app
 * only asks for a lower volume.
 */
interface FocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
