// Stand-in for the Velocity API (Velocity is not served by Maven Central): only what this project calls.
package com.velocitypowered.api.permission;

public interface PermissionSubject {
    boolean hasPermission(String permission);
}
