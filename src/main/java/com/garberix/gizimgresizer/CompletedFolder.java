/*
 * Final screen of a resize run. It reads the "outPutDirectory" extra, offers a button that
 * restarts the app at MainActivity, and has an options menu to share the app text or show an about
 * dialog.
 */
package com.garberix.gizimgresizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CompletedFolder extends Activity {

	Context context = this;
	String outPutDirectory;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completed_folder);
		
		Intent incomingIntent = getIntent();
		Bundle extras = incomingIntent.getExtras();
		// getExtras() gives null when the launching intent carried no extras, so this screen
		// expects to be started with the "outPutDirectory" string set.
		outPutDirectory =  extras.getString("outPutDirectory");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_completed_folder, menu);
		return true;
	}
	
	public void onClickDoAgain(View v)
	{

        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears every activity of the current task, this one included,
        // so Back from the new MainActivity leaves the app rather than returning here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);		
	}
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem menu) {
        int itemId = menu.getItemId();
        if (itemId == R.id.action_share_app) 
        {
    		Intent sendIntent = new Intent();
    		sendIntent.setAction(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.action_share_content));
    		// This branch does not return, so control reaches the super call below and its result
    		// is what the menu gets.
    		startActivity(Intent.createChooser(sendIntent, "Share app"));            
        }
        else if (itemId == R.id.action_about)
        {
			AlertDialog.Builder alertDialBuilder = new AlertDialog.Builder(context);
 
			// set title
			alertDialBuilder.setTitle("About");
 
			// set dialog message
			alertDialBuilder
				.setMessage(R.string.about_dialog_message);
 
				// create alert dialog
				AlertDialog dialog = alertDialBuilder.create();
				
				// show it
				dialog.show();

			return true;
        }

        return super.onOptionsItemSelected(menu);
    }
}
