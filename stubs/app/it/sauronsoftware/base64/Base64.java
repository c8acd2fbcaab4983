/* Stand-in for javabase64's Base64 (it.sauronsoftware.base64), which no registry serves: hands
 * the work on to android.util.Base64. */
package it.sauronsoftware.base64;

import java.nio.charset.Charset;

public class Base64 {

    /** The string's UTF-8 bytes in Base64, on one line. */
    public static String encode(String string) {
        return android.util.Base64.encodeToString(string.getBytes(Charset.forName("UTF-8")),
                android.util.Base64.NO_WRAP);
    }

    /** The UTF-8 text whose Base64 form is encoded. */
    public static String decode(String encoded) {
        return new String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT),
                Charset.forName("UTF-8"));
    }
}
