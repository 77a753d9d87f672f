package com.seldanix.service_server_core;

import com.seldanix.service_client.ContentsReigister;

import java.util.HashMap;

/**
 * The process-wide map of content id to the content's registered package; used on the main
 * thread only.
 */
public class ContentsRegistryMapReceiverPin {
    /**
     * A later put for the same id replaces the package. A get for an id never put answers null.
     */
    private static HashMap<String, ContentsReigister.contentPackage> sContentInfos =
            new HashMap<String, ContentsReigister.contentPackage>();

    public static void putContentInfo(String content_id,
            ContentsReigister.contentPackage content_package) {
        sContentInfos.put(content_id, content_package);
    }

    public static ContentsReigister.contentPackage getContentInfo(String content_id) {
        return sContentInfos.get(content_id);
    }
}
