/*
 * An IOException subtype with no message or extra state of its own.
 */
package com.telratra.medicalrecords.common.utils;

import java.io.IOException;

public class CEStreamExhausted  extends IOException {
}
