/*
 * Request methods RestTask builds from: a plain GET or a JSON POST.
 */
package at.theapp.unitedoptics.net;

public enum HttpMethod {
    GET, POST
}
