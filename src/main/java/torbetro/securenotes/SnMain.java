package torbetro.securenotes;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class SnMain extends FragmentActivity
{
    private SnMainView view;

    @Override
        public void onCreate(Bundle savedInstanceState)
    {
        // Move a pending theme selection into the active theme setting
        int THEME = PreferenceManager.getDefaultSharedPreferences(this).getInt("new_theme",0);

        if( THEME != 0 ) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("theme", THEME).commit();
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("new_theme").commit();
        }

        THEME = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme",-1);

        // A "theme" of -1 means no style was chosen, so the default is kept.
        if (THEME >= 0) {
            setTheme(THEME);
        }

        setContentView(R.layout.main);

        // The main view below is added anew each time, so none is restored beside it: a recreated
        // activity starts as a new one and opens the notes again.
        super.onCreate(null);

        // Tablets get the tablet main view; every other screen gets the slider view.
        if(isTablet(this)) {
            view = new SnMainViewTablet();
        }else{
            view = new SnMainViewSlider();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.main, view);
        fragmentTransaction.commit();
    }

    public boolean isTablet(Context context)
    {
        // Large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    @Override
    public void onBackPressed()
    {
        // Back is handled by the main view. The activity only closes if that view finishes it.
        view.onBackPressed();
    }
}
