package torbetro.securenotes;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app as it runs here (Robolectric starting SnMain from the manifest and
 * resources) and prints what its first screen shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppDriver {

    @Test
    public void run() {
        start();
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView());
        Dialog dialog = topDialog();
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
