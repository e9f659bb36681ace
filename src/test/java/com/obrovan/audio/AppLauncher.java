/*
 * Starts MainActivity under Robolectric from the manifest's launcher intent and prints a text
 * rendering of its visible views, steered by system properties. start() builds the activity,
 * prints it, then for each view id named in "clicks" calls clickAndWait and prints again;
 * clickAndWait returns only once the download and generate buttons are both enabled, which marks
 * the end of the work the click started. screen() walks the view tree through describe() and adds
 * the latest toast. MainActivityTest reuses launchIntent and clickAndWait.
 */
package com.obrovan.audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows (not a
 * test: `mvn test` skips it). -Dbook=PATH passes a book as the file_path extra; -Dclicks=ID,ID...
 * clicks those views in turn (btnDownloadModels, rbMp3, btnGenerateAudio...) and prints the screen
 * after each; -Dout=DIR copies the audiobooks made into DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                launchIntent(System.getProperty("book"))).setup()) {
            Activity activity = controller.get();
            System.out.println(screen(activity));
            // Without the property the split yields one empty string, which the isEmpty check
            // skips.
            for (String name : System.getProperty("clicks", "").split(",")) {
                if (name.isEmpty()) continue;
                // An unknown name gives id 0; findViewById then returns null and the click throws.
                clickAndWait(activity, activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
                System.out.println("--- après " + name + "\n" + screen(activity));
            }
            String out = System.getProperty("out");
            // Runs only when out is set. Files.copy without options throws if out already holds a
            // file of that name.
            for (File made : out == null ? new File[0] : activity.getExternalFilesDir("audiobooks").listFiles()) {
                Path copy = Files.copy(made.toPath(), Paths.get(out, made.getName()));
                System.out.println("Copié : " + copy);
            }
        }
    }

    /** The launcher intent as the system resolves it from the manifest, with an optional file_path extra. */
    static Intent launchIntent(String bookPath) {
        // Resolving through the package manager makes launching fail when the manifest has no
        // launcher activity for this package.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // A null path launches with no extra, as the launcher itself would.
        return bookPath != null ? intent.putExtra("file_path", bookPath) : intent;
    }

    /** Clicks a view, then runs the main looper until the download and generate buttons are enabled again. */
    static void clickAndWait(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Runs posted main-thread work first so the button states read below are current.
        shadowOf(Looper.getMainLooper()).idle();
        // No timeout: a job that never re-enables both buttons keeps this loop waiting forever.
        while (!activity.findViewById(R.id.btnDownloadModels).isEnabled() || !activity.findViewById(R.id.btnGenerateAudio).isEnabled()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        // Robolectric keeps the latest toast across clicks, so this can show a toast from an
        // earlier step.
        return out.append("Dernier toast : ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    /**
     * Invisible views are skipped together with their children. Spinner is tested before ViewGroup
     * and RadioButton before TextView because each is a subclass of the later type; views of other
     * types print nothing.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append("Voix :");
            for (int i = 0; i < spinner.getCount(); i++) {
                // The selected voice is bracketed, e.g. "Voix : [Siwis (Français, femme)] Heart
                // (Anglais US, femme) ..." using each item's toString.
                out.append(i == spinner.getSelectedItemPosition() ? " [" + spinner.getItemAtPosition(i) + "]" : " " + spinner.getItemAtPosition(i));
            }
            out.append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof RadioButton) {
            out.append(((RadioButton) view).isChecked() ? "(x) " : "( ) ").append(((RadioButton) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            // Clickable text views such as buttons are bracketed, and disabled ones get a marker.
            out.append(view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText())
                    .append(view.isEnabled() ? "" : " (désactivé)").append('\n');
        } else if (view instanceof ProgressBar) {
            out.append("Progression : ").append(((ProgressBar) view).getProgress()).append(" %\n");
        }
    }
}
