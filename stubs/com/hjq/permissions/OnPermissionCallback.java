// Stand-in for the XXPermissions library's (com.hjq.permissions) callback interface.
package com.hjq.permissions;

import java.util.List;

/**
 * Answer of XXPermissions.request: the granted ones (all: every one asked), the denied ones
 * (never: the system will no longer ask for some of them).
 */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
