/*
 * Checked exception for biometric setup failures, holding either a readable message or a wrapped
 * cause.
 */
package com.garratro.billet.commonlib.biometric;

public class BiometricException extends Exception {
    public BiometricException(String s) {
        super(s);
    }

    BiometricException(Throwable cause) {
        super(cause);
    }
}
