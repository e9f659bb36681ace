/* Stand-in for androidx's ActivityResultLauncher (androidx isn't served by our registries). */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
