/*
 * Outcome RestTask hands its listener; it only ever sets OK or BAD_REQUEST.
 */
package at.theapp.unitedoptics.net;

public enum HttpStatus {
    GET, OK, BAD_REQUEST
}
