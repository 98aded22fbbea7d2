// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {
    /** Connects the player to the target server without reporting the outcome. */
    void fireAndForget();
}
