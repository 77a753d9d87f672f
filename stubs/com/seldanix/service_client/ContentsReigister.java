// Stand-in for the client SDK's content register: only the content package that the server
// keeps for each registered content.
package com.seldanix.service_client;

import android.os.Bundle;

public class ContentsReigister {

    /**
     * The values a content registered with, such as "TvRevision".
     */
    public static class contentPackage {
        private final Bundle mValues;

        public contentPackage(Bundle values) {
            mValues = values;
        }

        public String getStringValue(String key) {
            return mValues.getString(key);
        }
    }
}
