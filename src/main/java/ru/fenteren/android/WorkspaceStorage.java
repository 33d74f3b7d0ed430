/*
 * Ties the WebView's web storage to one owner: either "guest" or a lowercase UUID. The current
 * owner is kept in the Vault under KEY, and storage is deleted when a different owner activates or
 * on clear.
 */
package ru.fenteren.android;

import android.webkit.WebStorage;

public final class WorkspaceStorage {
    private static final String KEY = "workspace.storage.owner";

    private WorkspaceStorage() {
    }

    /**
     * Uppercase hex fails the pattern, and a null owner returns false.
     */
    public static boolean validOwner(String owner) {
        return "guest".equals(owner)
                || owner != null && owner.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * An invalid owner throws before any comparison, so it is never stored. An empty or different
     * stored value means a reset.
     */
    public static boolean needsReset(String stored, String owner) {
        if (!validOwner(owner)) {
            throw new IllegalArgumentException("Войдите в кабинет заново");
        }
        return !owner.equals(stored);
    }

    // Web storage is wiped whenever a different owner takes over the workspace.
    public static void activate(Vault vault, String owner) throws Exception {
        if (needsReset(vault.get(KEY, ""), owner)) {
            WebStorage.getInstance().deleteAllData();
        }
        vault.put(KEY, owner);
    }

    public static void clear(Vault vault) {
        WebStorage.getInstance().deleteAllData();
        // Web storage is deleted even when vault is null.
        if (vault != null) {
            vault.remove(KEY);
        }
    }
}
