/*
 * Stand-in for androidx's AppCompatActivity (androidx isn't served by our registries): an Activity
 * whose registerForActivityResult launches through startActivityForResult and hands the result
 * that onActivityResult receives to the registered callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Request codes are callback list indices and the contract argument is ignored; unlike androidx,
 * registering once the activity has started throws no IllegalStateException.
 */
public class AppCompatActivity extends Activity {
    private final List<ActivityResultCallback<ActivityResult>> resultCallbacks = new ArrayList<>();

    public ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract, ActivityResultCallback<ActivityResult> callback) {
        int requestCode = resultCallbacks.size();
        resultCallbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            resultCallbacks.get(requestCode).onActivityResult(new ActivityResult(resultCode, data));
        }
    }
}
