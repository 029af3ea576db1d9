/*
 * Shows the about screen: it applies the saved theme, fills the text with the installed version
 * name and closes on a button press with RESULT_OK.
 */
package torbetro.securenotes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity
{

   @Override
      public void onCreate(Bundle savedInstanceState)
      {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         // A stored value of -1 or less (or none) keeps the default theme. It must be set before
         // super.onCreate so the window is built with it.
         int THEME = prefs.getInt("theme", -1);
         if (THEME >= 0) {
             setTheme(THEME);
         }
         super.onCreate(savedInstanceState);
         setContentView(R.layout.about);

         TextView about_text = (TextView)findViewById(R.id.about);
         Button button_close = (Button)findViewById(R.id.close);
         button_close.setOnClickListener(buttonCloseListener);

         try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The about_text resource is a format string whose placeholder gets versionName. If
            // the package lookup fails, the layout's own text stays.
            String text = String.format(getString(R.string.about_text),pInfo.versionName);
            about_text.setText(text);
         } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
         }
      }

   private View.OnClickListener buttonCloseListener =
      new View.OnClickListener() {
         public void onClick(View v)
         {
            Intent intent = getIntent();
            // The activity's own launching intent is returned unchanged as the result data.
            setResult(RESULT_OK, intent);
            finish();
         }
      };
   }
