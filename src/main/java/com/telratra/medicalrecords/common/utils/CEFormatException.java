/*
 * An IOException subtype whose only content is the caller's message.
 */
package com.telratra.medicalrecords.common.utils;

import java.io.IOException;

public class CEFormatException extends IOException {

    public CEFormatException(String message) {
        super(message);
    }
}
