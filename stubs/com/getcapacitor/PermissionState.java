/* Stand-in for the Capacitor runtime (see README): the state of a permission alias. */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
