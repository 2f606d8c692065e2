package com.parse;

/**
 * Test-only bridge to the Parse SDK's package-private reset, so each test's new Application can
 * initialize Parse again.
 */
public final class ParseTestAccess {
    private ParseTestAccess() {}

    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
