/* Stand-in for androidx's ActivityResultCallback (androidx isn't served by our registries). */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
