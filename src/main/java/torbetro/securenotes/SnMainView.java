/*
 * Base fragment for the main screen layouts; back press does nothing unless overridden.
 */
package torbetro.securenotes;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class SnMainView extends Fragment implements SnMainViewInterface {

    protected View view;

    public void onBackPressed() {

    }

}
