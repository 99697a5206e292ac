/*
 * States of a conversion run, ending in ERROR, ABORT or END.
 */
package app_params;

public enum NAppState {
    BEGIN,
    PROCESSING,
    ERROR,
    ABORT,
    END
}
