/*
 * Runtime exception that carries the requested version text and the list of supported versions,
 * and folds both into its message.
 */
package com.mineza.common.mcp.spec;

import java.util.List;

/**
 * A request made under a protocol version that is not supported.
 */
public class UnsupportedProtocolVersionException extends RuntimeException {

    private final String requested;
    private final List<String> supported;

    public UnsupportedProtocolVersionException(String requested, List<String> supported) {
        // With a null requested version, the message reads Unsupported protocol version null,
        // supported: followed by the list's toString.
        super("Unsupported protocol version " + requested + ", supported: " + supported);
        this.requested = requested;
        this.supported = supported;
    }

    public String requested() {
        return requested;
    }

    public List<String> supported() {
        return supported;
    }
}
