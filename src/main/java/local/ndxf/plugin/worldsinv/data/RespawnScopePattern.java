/*
 * Parses "group:namespace" queries in which either side may be the "*" wildcard, and matches them
 * against scope keys or raw strings. parse throws IllegalArgumentException on any rule violation,
 * and tryParse turns that into an empty Optional. The two sides follow different character rules.
 * Equality and hashing use both raw parts.
 */
package local.ndxf.plugin.worldsinv.data;

import java.util.Objects;
import java.util.Optional;

public final class RespawnScopePattern {
    public static final String WILDCARD = "*";

    private final String group;
    private final String namespace;

    private RespawnScopePattern(String group, String namespace) {
        this.group = group;
        this.namespace = namespace;
    }

    /**
     * Checks run in order: null, whitespace anywhere, then exactly one colon that is neither first
     * nor last. ":x" fails (separator 0), "a:b:c" fails (first and last colon differ), and "a:"
     * fails (colon at the end). "*:*" and "g:ns" pass, then each side is validated.
     */
    public static RespawnScopePattern parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Respawn scope query must not be null");
        }
        if (containsWhitespace(value)) {
            throw new IllegalArgumentException("Respawn scope query must not contain whitespace");
        }
        int separator = value.indexOf(':');
        if (separator <= 0 || separator != value.lastIndexOf(':') || separator == value.length() - 1) {
            throw new IllegalArgumentException("Respawn scope query must contain exactly one colon");
        }
        String group = value.substring(0, separator);
        String namespace = value.substring(separator + 1);
        validateGroup(group);
        validateNamespace(namespace);
        return new RespawnScopePattern(group, namespace);
    }

    public static Optional<RespawnScopePattern> tryParse(String value) {
        try {
            return Optional.of(parse(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public String group() {
        return group;
    }

    public String namespace() {
        return namespace;
    }

    public boolean isGroupWildcard() {
        return WILDCARD.equals(group);
    }

    public boolean isNamespaceWildcard() {
        return WILDCARD.equals(namespace);
    }

    /**
     * True when either side is "*", so "*:ns", "g:*" and "*:*" are all wildcards. isExact means
     * neither side is.
     */
    public boolean isWildcard() {
        return isGroupWildcard() || isNamespaceWildcard();
    }

    public boolean isExact() {
        return !isWildcard();
    }

    public boolean matches(RespawnScopeKey scope) {
        return scope != null && matches(scope.group(), scope.namespace());
    }

    /**
     * A wildcard side accepts any non-null value; otherwise equality is exact and case-sensitive.
     * Candidates are not validated, so "*:ns" matches ("Any.Thing", "ns"). A null on either side
     * never matches.
     */
    public boolean matches(String candidateGroup, String candidateNamespace) {
        return candidateGroup != null
                && candidateNamespace != null
                && (isGroupWildcard() || group.equals(candidateGroup))
                && (isNamespaceWildcard() || namespace.equals(candidateNamespace));
    }

    public String displayKey() {
        return group + ":" + namespace;
    }

    /**
     * Compares raw strings, so "*:ns" equals only another "*:ns". Wildcards are not expanded.
     * hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RespawnScopePattern that)) {
            return false;
        }
        return group.equals(that.group) && namespace.equals(that.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, namespace);
    }

    @Override
    public String toString() {
        return displayKey();
    }

    /**
     * Apart from a lone "*", a group may hold any character except '*', ISO control characters,
     * '.', '/' and '\\'. So "Survival-World" passes and "a*" or "../x" fail.
     */
    private static void validateGroup(String group) {
        validateNonEmpty(group, "group");
        if (WILDCARD.equals(group)) {
            return;
        }
        for (int index = 0; index < group.length(); index++) {
            char character = group.charAt(index);
            if (character == '*' || isGroupPathDangerous(character)) {
                throw new IllegalArgumentException(
                        "Respawn scope group contains an unsupported or path-dangerous character");
            }
        }
    }

    /**
     * Apart from a lone "*", a namespace may use only lower-case ASCII letters, digits, '.', '_'
     * and '-'. "my.ns" passes and "MyNs" fails. The '.' allowed here is rejected in groups.
     */
    private static void validateNamespace(String namespace) {
        validateNonEmpty(namespace, "namespace");
        if (WILDCARD.equals(namespace)) {
            return;
        }
        for (int index = 0; index < namespace.length(); index++) {
            char character = namespace.charAt(index);
            if (!isNamespaceCharacter(character)) {
                throw new IllegalArgumentException("Respawn scope namespace contains an unsupported character");
            }
        }
    }

    private static void validateNonEmpty(String part, String partName) {
        if (part.isEmpty()) {
            throw new IllegalArgumentException("Respawn scope " + partName + " must not be empty");
        }
    }

    /**
     * isSpaceChar also catches Unicode space separators that isWhitespace misses, such as the
     * no-break space U+00A0.
     */
    private static boolean containsWhitespace(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isWhitespace(character) || Character.isSpaceChar(character)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGroupPathDangerous(char character) {
        return Character.isISOControl(character)
                || character == '.'
                || character == '/'
                || character == '\\'
                || character == '\0';
    }

    private static boolean isNamespaceCharacter(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= '0' && character <= '9')
                || character == '.'
                || character == '_'
                || character == '-';
    }
}
