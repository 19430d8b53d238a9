/*
 * Handle for the PlaceholderAPI hook. close() is redeclared without a checked exception, and
 * inactive() supplies a do-nothing handle.
 */
package local.ndxf.plugin.worldsinv.placeholder;

public interface PlaceholderApiRegistration extends AutoCloseable {
    @Override
    void close();

    void refreshOnlinePlayers();

    static PlaceholderApiRegistration inactive() {
        return new PlaceholderApiRegistration() {
            @Override
            public void close() {
            }

            @Override
            public void refreshOnlinePlayers() {
            }
        };
    }
}
