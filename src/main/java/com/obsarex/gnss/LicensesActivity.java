/*
 * Shows a licence screen: the app's own licence text followed by the open-source licence text from
 * Google Play services, joined into one TextView. On Ice Cream Sandwich and later the action bar's
 * home button is turned on, and any selected options item, including that button, simply closes
 * the screen.
 */
package com.obsarex.gnss;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanrobex.maps._Log;

public class LicensesActivity extends Activity {

	static final String TAG = "LicensesActivity";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
		_Log.i( TAG, "#onCreate" );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        TextView licensesInfoView = findViewById( R.id.licenses_info );

        String licensesInfoMsg = getString( R.string.licence_text );
        licensesInfoMsg += GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo( this );

        licensesInfoView.setText( licensesInfoMsg );

    	// The action bar calls below are made only on Ice Cream Sandwich or later.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
    		getActionBar().setDisplayHomeAsUpEnabled( true );
    		getActionBar().setHomeButtonEnabled( true );
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		_Log.i( TAG, "#onOptionsItemSelected" );

		// Every menu item, including the home button, closes the screen and is reported as
		// handled.
		finish();

		return true;
    }

}
