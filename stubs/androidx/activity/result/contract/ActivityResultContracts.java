/*
 * Stand-in for androidx's ActivityResultContracts (androidx isn't served by our registries):
 * StartActivityForResult marks a launcher that starts an Intent and returns an ActivityResult.
 */
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    public static final class StartActivityForResult {
    }
}
