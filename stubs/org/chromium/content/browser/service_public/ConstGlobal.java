// Stand-in for the host browser's service helpers: only the Bundle-to-text helper this project
// logs with.
package org.chromium.content.browser.service_public;

import android.os.Bundle;

public class ConstGlobal {

    /**
     * A readable "{key=value, ...}" text of the bundle, nested bundles unpacked the same way.
     */
    public static String SimpleUnpackString(Bundle bundle) {
        if ( bundle == null ) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if ( text.length() > 1 ) {
                text.append(", ");
            }
            Object value = bundle.get(key);
            text.append(key).append('=').append(value instanceof Bundle ?
                    SimpleUnpackString((Bundle) value) : String.valueOf(value));
        }
        return text.append('}').toString();
    }
}
