/*
 * Two static fields, shared process-wide, that any code may read or write.
 */
package com.mivorio.dev891087.app1017944;

/** The state of a running screen transition. */
public class TransitionState {
    public static boolean transitionInProgress;
    public static int transitionStep;
}
