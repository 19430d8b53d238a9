/*
 * Identifies a respawn scope by group and namespace, and rejects null or blank parts at
 * construction. It builds the readable "group:namespace" key and the key under which legacy
 * records were stored.
 */
package local.ndxf.plugin.worldsinv.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

public record RespawnScopeKey(String group, String namespace) {
    public RespawnScopeKey {
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(namespace, "namespace");
        if (group.isBlank() || namespace.isBlank()) {
            throw new IllegalArgumentException("Respawn group and namespace must not be blank");
        }
    }

    public String displayKey() {
        return group + ":" + namespace;
    }

    /**
     * Each part gets a length prefix so different splits cannot collide. Group "a:b" with
     * namespace "c" frames as "3:a:b1:c", while group "a" with namespace "b:c" frames as
     * "1:a3:b:c". The result is URL-safe unpadded Base64 with an "s1_" prefix.
     */
    public String legacyStorageKey() {
        String framed = group.length() + ":" + group + namespace.length() + ":" + namespace;
        return "s1_" + Base64.getUrlEncoder().withoutPadding().encodeToString(framed.getBytes(StandardCharsets.UTF_8));
    }
}
