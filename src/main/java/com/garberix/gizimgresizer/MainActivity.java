/*
 * Home screen that gathers what to resize and where to write it, then launches SizeSelection. One
 * picture comes from the system image picker, several files from FileSelectionActivity, and a
 * whole folder from FolderSelectionActivity; each answer returns through onActivityResult, keyed
 * by request code. Picture and multi picks go through fileSelected, which offers the default
 * folder or a chosen one. A folder pick must hold at least one image and always needs an output
 * folder. Chosen paths stay in fields between results, and a chosen destination is checked by
 * creating a probe directory before SizeSelection starts.
 */
package com.garberix.gizimgresizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garberix.gizimgresizer.fileselector.FileSelectionActivity;
import com.garberix.gizimgresizer.fileselector.FolderSelectionActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

	final Context context = this;
	/**
	 * Codes 0, 1 and 2 are also passed on as the "selectionType" extra, so renumbering changes
	 * what SizeSelection receives.
	 */
	private static final int SELECT_MULTI = 0;
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_FOLDER = 2;
	/**
	 * Codes 3 to 5 only tag destination-folder picks in onActivityResult and are never sent on as
	 * "selectionType".
	 */
	private static final int SELECT_DESTINATION_FOLDER = 3;
	private static final int SELECT_MULTI_DESTINATION_FOLDER = 4;
	private static final int SELECT_PICTURE_DESTINATION_FOLDER = 5;
	/**
	 * Extra key under which both selector activities hand back their result: an object read with
	 * toString for a folder, an ArrayList of File for a multi pick.
	 */
	private static final String FILES_TO_UPLOAD = "upload";
	/**
	 * These fields carry state from one onActivityResult call to the next, since each pick step
	 * returns separately before SizeSelection is launched.
	 */
	private String selectedImagePath = "";
	private String selectedDirectory = "";
	/**
	 * Filled by GetFileNames on a multi pick and sent later as "selectedFiles".
	 */
	String files_paths[];
	/**
	 * Set only in the folder flow and sent as "outPutDirectory"; the picture and multi flows send
	 * their destination as "selectedDirectory" instead.
	 */
	private String outPutDirectory;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
	    AdView mAdView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
		
	}
	
	public void openFileClick(View v)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);			
	}

	public void onClickMulti(View v)
	{
		Intent i = new Intent(context , FileSelectionActivity.class);
		startActivityForResult(i,SELECT_MULTI);	 
	}
	public void onClickOpenFolder(View v)
	{
		Intent i = new Intent(context , FolderSelectionActivity.class);
		startActivityForResult(i,SELECT_FOLDER);	 
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled results fall through with no message and leave the stored fields as they were.
		if (resultCode == RESULT_OK) 
		{
			if (requestCode == SELECT_MULTI)
			{
				// files_paths must be filled before fileSelected runs, because its "Use default"
				// button reads the field when clicked.
				GetFileNames(data);
				fileSelected(data,SELECT_MULTI);
			}
			else if (requestCode == SELECT_PICTURE) 
			{
				fileSelected(data,SELECT_PICTURE);				
			}
			else if (requestCode == SELECT_FOLDER) 
			{ 	

				selectedDirectory = data.getSerializableExtra(FILES_TO_UPLOAD).toString();
				
				// isDirectoryEmpty also returns true for an unlistable path and for a folder with
				// files but no image, so all three cases get this toast.
				if (isDirectoryEmpty(selectedDirectory))
				{
					Toast.makeText(context, "Empty input directory!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Output folder");
					// With no negative button, dismissing this dialog ends the folder flow, and
					// selectedDirectory keeps its value.
					alertDialogBuilder.setPositiveButton("Click here to choose output folder",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dia, int id) 
						{	
							Intent i = new Intent(context , FolderSelectionActivity.class);
							startActivityForResult(i,SELECT_DESTINATION_FOLDER);
						}
					});

					AlertDialog newDia = alertDialogBuilder.create();
					newDia.show();
				}
			}
			else if (requestCode == SELECT_DESTINATION_FOLDER) 
			{ 	
				outPutDirectory = data.getSerializableExtra(FILES_TO_UPLOAD).toString();
				// Passing true makes the check also create a probe directory inside the chosen
				// folder, not just read the storage state.
				if (isExternalStorageAvailable(true,outPutDirectory) )
				{ 
					Intent sizeSelect = new Intent(context, SizeSelection.class);
					sizeSelect.putExtra("useDefaultFolder",false);
					sizeSelect.putExtra("selectionType",SELECT_FOLDER);
					// Empty because the folder flow works from selectedDirectory rather than from
					// a single image.
					sizeSelect.putExtra("selectedImagePath",""); // FolderPath
					sizeSelect.putExtra("selectedDirectory",selectedDirectory); 
					sizeSelect.putExtra("outPutDirectory",outPutDirectory); 
					startActivity(sizeSelect);
				}
				else
				{
					// On failure the same chooser is shown again under the same request code, so
					// this branch repeats until a writable folder is picked or the dialog is
					// dismissed.
					Toast.makeText(context, getString(R.string.toast_os_prevents_writing), Toast.LENGTH_LONG).show();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Output folder");
					alertDialogBuilder.setPositiveButton("Click here to choose output folder",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dia, int id) 
						{	
							Intent i = new Intent(context , FolderSelectionActivity.class);
							startActivityForResult(i,SELECT_DESTINATION_FOLDER);
						}
					});
					AlertDialog newDia = alertDialogBuilder.create();
					newDia.show();
				}
			}
			else if (requestCode == SELECT_MULTI_DESTINATION_FOLDER) 
			{ 	

				// In the multi and picture flows the chosen destination overwrites
				// selectedDirectory and is sent under that key; outPutDirectory is left untouched.
				selectedDirectory = data.getSerializableExtra(FILES_TO_UPLOAD).toString();
				
				if (isExternalStorageAvailable(true,selectedDirectory) )
				{ 
					Intent sizeSelect = new Intent(context, SizeSelection.class);
					sizeSelect.putExtra("useDefaultFolder",false);
					sizeSelect.putExtra("selectionType",SELECT_MULTI);
					sizeSelect.putExtra("selectedImagePath",selectedImagePath);
					sizeSelect.putExtra("selectedDirectory",selectedDirectory);
					sizeSelect.putExtra("selectedFiles",files_paths);
					startActivity(sizeSelect);
				}
				else
				{
					Toast.makeText(context, getString(R.string.toast_os_prevents_writing), Toast.LENGTH_LONG).show();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Output folder");
					alertDialogBuilder.setPositiveButton("Click here to choose output folder",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dia, int id) 
						{	
							Intent i = new Intent(context , FolderSelectionActivity.class);
							startActivityForResult(i,SELECT_MULTI_DESTINATION_FOLDER);
						}
					});
					AlertDialog newDia = alertDialogBuilder.create();
					newDia.show();
				}
			}
			else if (requestCode == SELECT_PICTURE_DESTINATION_FOLDER) 
			{
				
				selectedDirectory = data.getSerializableExtra(FILES_TO_UPLOAD).toString();
				
				if (isExternalStorageAvailable(true,selectedDirectory))
				{ 
					Intent sizeSelect = new Intent(context, SizeSelection.class);
					sizeSelect.putExtra("useDefaultFolder",false);
					sizeSelect.putExtra("selectionType",SELECT_PICTURE);
					sizeSelect.putExtra("selectedImagePath",selectedImagePath);
					sizeSelect.putExtra("selectedDirectory",selectedDirectory);
					startActivity(sizeSelect);
				}
				else
				{
					Toast.makeText(context, getString(R.string.toast_os_prevents_writing), Toast.LENGTH_LONG).show();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Output folder");
					alertDialogBuilder.setPositiveButton("Click here to choose output folder",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dia, int id) 
						{	
							Intent i = new Intent(context , FolderSelectionActivity.class);
							startActivityForResult(i,SELECT_PICTURE_DESTINATION_FOLDER);
						}
					});
					AlertDialog newDia = alertDialogBuilder.create();
					newDia.show();
				}
			}
		}
	}

	/**
	 * Returns true only when the storage state is MEDIA_MOUNTED and, if testWritableAlso is set, a
	 * directory can also be created under testPath. Example: MEDIA_MOUNTED_READ_ONLY sets result
	 * true and isWritable false, so with testWritableAlso true the answer is false whatever mkdirs
	 * does; with it false the answer stays true.
	 */
	private boolean isExternalStorageAvailable(boolean testWritableAlso,String testPath) 
	{
		  boolean result = false;

		  // Can we write?
		  boolean isWritable = false;

		  String state = Environment.getExternalStorageState();

		  if (Environment.MEDIA_MOUNTED.equals(state)) 
		  {
		    // We can read and write the media

		    result = true;

		    isWritable = true;
		  } 
		  else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		  {
		    // We can only read the media

				  result = true;

				  isWritable = false;
		  }
		  if (testWritableAlso) 
		  {

			    // test if a folder can actually be created at the given path
			    String testDirPath = testPath + "/zzzzzqqqqtestdirzzzzzzqqqqqq";
			    boolean success = false;
			    File test = new File(testDirPath);
				// The probe directory is deleted as soon as mkdirs succeeds, so a passing check
				// removes the probe folder itself.
				if (test.mkdirs())
				{
					test.delete();
					success = true;
				}
			    if (success && result && isWritable) 
			    {
			      //file was created and can be writable and readable
			      result = true;
			    } 
			    else 
			    {
			      //file not able to create
			      result = false;
			    }

		  } 
		  else 
		  {
		    // Without the write test, the answer is just whether the storage state was mounted,
		    // read-only or not.
		    if (result) 
		    {
		      //All is ok. External storage testing complete
		      result = true;
		    } 
		    else 
		    {
		      //external storage is not readable, no point in continuing within storage app
		      result = false;
		    }
		  }
		  return result;
	}

	

	/**
	 * Returns false as soon as one entry has an image MIME type, and true otherwise. Example: a
	 * folder holding notes.txt and a.JPG gives false at a.JPG, because isImage lowercases the
	 * extension.
	 */
	private boolean isDirectoryEmpty(String testPath)
	{

		boolean result = true;
		
		File test = new File(testPath);
		
        File[] filePath = test.listFiles();
        
        if (filePath  == null)
        {
        	//directory is invalid
        	return result;
        }
        else
        {
        	if (filePath.length ==0)
        	{
        		//directory is empty
        		return result;
        	}
        	else
        	{
                // This branch is reached only when the listing was non-empty, so getFileNames
                // returns paths here and not null; the mkdirs inside GetFiles has no effect on a
                // folder that already exists.
                String[] fileNames = getFileNames(GetFiles(testPath));
                
                for (int n = 0; n < fileNames.length; n++) 
                {
                	if (isImage(fileNames[n]))
                	{
                		//Is at least 1 image
                		result = false;
                		return result;
                	}
                }
        	}
        }
		
		return result;
	}
    /**
     * Takes the extension from the name with MimeTypeMap, lowercases it and maps it to a MIME
     * type; the result is true when that type contains "image". Example: "/x/a.PNG" gives "png",
     * then "image/png", then true; an unknown extension gives a null type and false.
     */
    private boolean isImage(String urli) 
    {
        boolean isImg = false;
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(urli);
        extension = extension.toLowerCase();
        if (extension != null) {

        	MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        if (type != null && type.contains("image")) {
        	isImg =  true;
        }
        return isImg;
    }
	
    /**
     * Creates the directory and any missing parents before listing; listFiles returns null when
     * the path is not a readable directory.
     */
    public File[] GetFiles(String DirectoryPath) 
    {
        File f = new File(DirectoryPath);
        f.mkdirs();
        File[] files = f.listFiles();
        return files;     
    }	

    /**
     * Maps each File to its absolute path in the same order; an empty input gives null rather than
     * an empty array.
     */
    public String[] getFileNames(File[] file) 
    {
        String[] arrayFiles= new String[file.length];
        if (file.length==0)
        {
        	arrayFiles = null ;
        }
        else
        {
        	for (int i = 0; i < file.length; i++)
        	{
        		arrayFiles[i] = file[i].getAbsolutePath();

        	}
        }
        return arrayFiles;
    }
    /**
     * Reads the multi selector's ArrayList of File, stores the absolute paths in files_paths in
     * list order, and returns that same array.
     */
    private String[] GetFileNames(Intent data)
    {
        ArrayList<File> Files;
        Files = (ArrayList<File>) data.getSerializableExtra(FILES_TO_UPLOAD);
        int i = 0;
        files_paths = new String[Files.size()];
        for(File file : Files)
        {
                files_paths[i] = file.getAbsolutePath();
                i++;
        }
        return files_paths; 
    }
    
    /**
     * Asks where picture and multi results should go. "Use default" starts SizeSelection at once
     * with useDefaultFolder true. "Select destination" opens FolderSelectionActivity under the
     * matching destination code, so onActivityResult can finish the flow. Both listeners capture
     * selectionType.
     */
    private void fileSelected(Intent data,int selectionType)
    {
        // A null data uri makes getPath return null, so selectedImagePath is then null; the multi
        // flow sends its files through files_paths instead.
        Uri selectedImageUri = data.getData();        	            	
		selectedImagePath = getPath(selectedImageUri );	

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle("Destination folder");
		alertDialog.setMessage("Default: "+getString(R.string.app_root_folder)+ " folder");
		alertDialog.setCancelable(true);
		alertDialog.setPositiveButton("Use default",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dia, int id) 
			{	
				Intent sizeSelect = new Intent(context, SizeSelection.class);
				sizeSelect.putExtra("useDefaultFolder",true);
				sizeSelect.putExtra("selectionType",selectionType);
				sizeSelect.putExtra("selectedImagePath",selectedImagePath);
				// Sent as it stands: whatever the last folder pick stored, or "" if none was made.
				sizeSelect.putExtra("selectedDirectory",selectedDirectory);
				if (selectionType == SELECT_MULTI)
				{
					sizeSelect.putExtra("selectedFiles",files_paths);
				}
				startActivity(sizeSelect);
			}
		});
		alertDialog.setNegativeButton("Select destination",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dia, int id) 
			{	
				Intent i = new Intent(context , FolderSelectionActivity.class);
				// Only SELECT_MULTI and SELECT_PICTURE open the folder picker; any other
				// selectionType makes this button just close the dialog.
				if (selectionType == SELECT_MULTI)
				{	
					startActivityForResult(i,SELECT_MULTI_DESTINATION_FOLDER);
				}
				else if (selectionType == SELECT_PICTURE)
				{	
					startActivityForResult(i,SELECT_PICTURE_DESTINATION_FOLDER);
				}
			}
		});


		AlertDialog newDia = alertDialog.create();
		newDia.show();

    }
	/**
	 * Resolves a content uri to a file path through the MediaStore DATA column. A null uri gives
	 * null, and when no cursor, no DATA column, no row or no path comes back the raw uri path is used.
	 */
	public String getPath(Uri uri) 
	{

		String path = null ;

		if (uri != null) 
		{
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery leaves the cursor to the activity's lifecycle, which is why it is not
			// closed here.
			Cursor cursor = managedQuery(uri, projection, null, null, null);

			if (cursor != null) 
			{
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst())
				{
					path = cursor.getString(column_index);
				}
			}
			if (path == null)
			{
				// no file path from a content provider, fall back to the raw uri path
				path = uri.getPath();
			}
		}
		return path;
	}

	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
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
    		// This branch does not return, so the super call below decides the return value.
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
