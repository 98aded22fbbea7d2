// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.event;

import java.util.concurrent.CompletableFuture;

public interface EventManager {
    void register(Object plugin, Object listener);

    <E> CompletableFuture<E> fire(E event);
}
