package com.garberix.gizimgresizer;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ProcessImageService extends IntentService {

    Context context=this;
    //Declare variables used to update user about the processing task
    // notification id
    private int mNotifyIdProcessing;
    private int mNotifyIdCompleted;
    NotificationManager mNotificationManager;
    Intent notifyIntent;
    PendingIntent notifyPendingIntent;
    private static final int SELECT_MULTI = 0;
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_FOLDER = 2;
    NotificationCompat.Builder builder;

    //Variables used to store task information received through the intent
    private String outPutDirectory;
    private String selectedImagePath;
    private String selectedDirectory;
    private boolean useDefaultFolder;
    private int selectionType;
    private String[] selectedFiles;
    private ArrayList<String> outputFiles;
    private int newWidth;
    private int newHeight;
    private int quality;



    public ProcessImageService() {
        super("ProcessImageService");//pass the name of the worker thread
    }

    /*This method is called when the service is started. At this time we know
    that we are starting a long running operation, so we display a notification
    to alert the user. It will be displayed during the entire duration of the
    long running process....
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Notify user that processing has started
        mNotifyIdProcessing = 1;
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notif_animation)
                .setContentTitle("Processing...")
                .setContentText("File 0 of " + intent.getStringArrayExtra("selectedFiles").length);

        // Creates an explicit intent for an Activity in your app
        notifyIntent = new Intent(context, MainActivity.class);
        /* Sets the Activity to start in a new, empty task
        with FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        */
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyPendingIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 makes the service foreground with this notification. The loops update the same id
        // and it is cancelled once the work ends.
        startForeground(mNotifyIdProcessing, builder.build());
        // This call queues the intent; onHandleIntent reads the task's values from it on the worker
        // thread, so a start while another task runs changes nothing that the running task reads.
        return super.onStartCommand(intent,flags,startId);
    }

    /*
    This method does the actual processing of the image selected by the user after the service has been started
    It resides in a separate thread created by the IntentService (as opposed to the main thread).
    Therefore this task will not keep the user waiting as it elegantly runs in the background
    The task's values are read here from its own intent, one queued intent at a time
     */
    @Override //Entry point for the Thread
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        outPutDirectory = bundle.getString("outPutDirectory");
        selectedImagePath = bundle.getString("selectedImagePath");
        selectedDirectory = bundle.getString("selectedDirectory");
        useDefaultFolder = bundle.getBoolean("useDefaultFolder");
        selectionType = bundle.getInt("selectionType");

        selectedFiles = bundle.getStringArray("selectedFiles");
        newWidth = bundle.getInt("newWidth");
        newHeight = bundle.getInt("newHeight");
        quality =bundle.getInt("quality");

        //1. Check if user selected multiple image files to process
        if (selectionType == SELECT_MULTI)//User selected multiple images
        {
            //A List to hold output files created
            outputFiles = new ArrayList<String>();

            //Notify user that processing of multiple files has started
            builder.setContentTitle("Processing...");

            // In this branch the output folder is selectedDirectory, while the folder branch uses
            // outPutDirectory.
            for (int i = 0; i < selectedFiles.length; i++) {
                //update notification to notify user which file is currently being processed
                builder.setProgress(selectedFiles.length, i, false);
                // The bar shows files already done while the text shows the current file, 1-based.
                // With 3 files and i=0 the bar is at 0 of 3 and the text reads "File 1 of 3".
                builder.setContentText("File " + (i + 1) + " of " + selectedFiles.length);
                mNotificationManager.notify(mNotifyIdProcessing, builder.build());

                //process image to reduce its size
                processImage(useDefaultFolder, selectedDirectory, selectedFiles[i], newWidth, newHeight, quality);
            }

            Toast.makeText(context, "Processing completed!", Toast.LENGTH_SHORT).show();

        }//End of processing multi-file selection
        //2. Check if image(s) files were selected by a selection of a folder
        else if (selectionType == SELECT_FOLDER) {

            //an arraylist to hold the output file paths
            outputFiles = new ArrayList<String>();

            //Notify user that processing folder images has started
            builder.setContentTitle("Processing...");

            for (int i = 0; i < selectedFiles.length; i++) {
                //update notification to notify user which file is currently being processed
                builder.setProgress(selectedFiles.length, i, false);
                builder.setContentText("File " + (i + 1) + " of " + selectedFiles.length);
                mNotificationManager.notify(mNotifyIdProcessing, builder.build());

                //process image to reduce its size
                Boolean isImageProcessed = processImage(useDefaultFolder, outPutDirectory, selectedFiles[i], newWidth, newHeight, quality);
                // Only the folder branch reports files that were not processed.
                if (!isImageProcessed) {
                    Toast.makeText(context, selectedFiles[i] + " not processed!", Toast.LENGTH_SHORT).show();
                }
            }

            Toast.makeText(context, "Processing completed!", Toast.LENGTH_SHORT).show();
        }
        //END of processing folder selection

        //Notify user that all files have been processed

        //Stop processing notification
        mNotificationManager.cancel(mNotifyIdProcessing);

        // The completed notification plays the default notification sound, while the progress
        // notification is silent.
        Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //Post new notification
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notif)
                .setContentTitle("Processing completed")
                .setContentText("All files processed successfully")//content after manual panel expand
                .setSound(notifSound);

        // The array keeps the order in which outputs were written and holds only the paths that
        // were saved.
        String[] tempOutFiles = new String[outputFiles.size()];
        tempOutFiles = outputFiles.toArray(tempOutFiles);

        // Creates an explicit intent for an Activity in your app
        mNotifyIdCompleted=2;
        // The Completed activity receives the output paths under the "outputFiles" extra.
        notifyIntent= new Intent(context, Completed.class);
        notifyIntent.putExtra("outputFiles",tempOutFiles);

        // Sets the Activity to start in a new, empty task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // output list from a later run replaces the earlier one.
        notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(notifyPendingIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // the id allows the notification to be updated later on - here we are posting the completed notification
        mNotificationManager.notify(mNotifyIdCompleted, builder.build());

        //END-processing all files
        // end of handling intent
    }//end of onHandleIntent(...) this method

    //method to check if a file is an image
    private boolean isImage(String imagePath)
    {
        String imageType=null;
        // The type is decided from the file name's extension only, not from the file's contents.
        String ext = MimeTypeMap.getFileExtensionFromUrl(imagePath);
        if (ext != null) {
            ext = ext.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            imageType = mime.getMimeTypeFromExtension(ext);
        }

        // Any MIME type containing "image", such as "image/png", counts as an image.
        if(imageType!=null&&imageType.contains("image"))
            return true;
        else
            return false;
    }

    //method to process an image i.e reduce its size and quality, and then save it to an output file
    private boolean processImage(boolean useDefaultFolder, String outPutFolder, String inputImage, int newWidth, int newHeight, int quality)
    {
        File selFile = new File(inputImage);
        Bitmap bmp = decodeFile(selFile,newWidth,newHeight);

        //ensure the image to process is indeed an image, otherwise stop process immediately
        if(!isImage(inputImage))
            return false;

        FileOutputStream stream=null;
        String outPath="";
        boolean saved=false;
        try {


            //Determine the path where the file should be saved
            if(useDefaultFolder)//save to default folder
            {
                //Determine output directory
                String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_root_folder);
                //extract file name from the path of the image to process
                String fileName = inputImage.substring(inputImage.lastIndexOf('/') + 1, inputImage.length());
                outPath = defaultDir + "/" + fileName;
                // The check uses the .jpg name that is written below, whatever the input's
                // extension. For example, photo.png leads to photo_copy.jpg when photo.jpg exists,
                // and each earlier copy adds one more "_copy".
                File tempFile=new File(outPath.substring(0,outPath.lastIndexOf('.'))+".jpg");
                if(tempFile.exists())//file to process already exists in output folder
                {
                    //get part of filename excluding extension
                    String tempExtensionTrimmed=outPath.substring(0,outPath.lastIndexOf('.'));
                    outPath=tempExtensionTrimmed+"_copy.jpg";
                    while(new File(outPath).exists())
                        outPath=outPath.substring(0,outPath.lastIndexOf('.'))+"_copy.jpg";
                }
                else//no such file exists in the output folder, so create
                {
                    //Create output directory if not exist
                    File tempDir = new File(defaultDir);
                    // The directory is created only in this branch. When the file already exists,
                    // its folder exists too.
                    tempDir.mkdirs();

                    outPath=inputImage.substring(inputImage.lastIndexOf('/')+1,inputImage.length());
                    outPath=defaultDir+"/"+outPath;
                }
                Log.d("hardgn", "outPath-def: " + outPath);
            }
            else//save to user defined folder
            {

                outPath=inputImage.substring(inputImage.lastIndexOf('/')+1,inputImage.length());
                outPath=outPutFolder+"/"+outPath;

                Log.d("hardgn","outPath-custom: "+outPath);
            }

            //ensure extension of file changed to .jpg
            if(!(outPath.substring(outPath.lastIndexOf('.')+1).equals("jpg"))) {
                String tempOutPath = outPath.substring(0, outPath.lastIndexOf('.'));
                outPath = tempOutPath + ".jpg";
            }

            //finally perform the output of the small image
            stream = new FileOutputStream(outPath);//create output stream to the determined file path for the minimised image

            // Quality is the JPEG quality from 0 to 100, as taken from the intent.
            saved=bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream); // write Bitmap to the output stream as JPEG at the requested quality

        } catch (Exception e) {
            e.printStackTrace();
        } finally // performed regardless of the output of the code above
        {
            if (stream != null) {
                try {
                    stream.close();
                    //an output left empty by a failed decode or compress is removed, not reported
                    if(!saved) {
                        new File(outPath).delete();
                        return false;
                    }
                    //Save name of output
                    outputFiles.add(outPath);
                    // A path is added to outputFiles only after its bitmap was written and its stream
                    // has been closed.
                    return true;// bmp successfully processed

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }//End of processImage(...) method

    //method to reduce size of bitmap
    private Bitmap decodeFile(File f,int newWidth,int newHeight)
    {
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass fills only o.outWidth and o.outHeight and allocates no pixels, so the
            // scale can be chosen before the real decode.
            o.inJustDecodeBounds=true;
            FileInputStream in=new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            //the new size we want to scale to
            final int REQUIRED_WIDTH=newWidth;
            final int REQUIRED_HIGHT=newHeight;
            //Find the correct scale value. It should be the power of 2(e.g 2,4,, 8, 16...)
            int scale=1;
            // The scale doubles while one more halving would still leave the width or the height
            // at or above the target. With 4000x3000 and a 1000x1000 target, 4000/1/2=2000 gives
            // 2, 4000/2/2=1000 gives 4, then 500 and 375 both fall below, so the scale is 4 and
            // the decode is about 1000x750.
            while(o.outWidth/scale/2>=REQUIRED_WIDTH||o.outHeight/scale/2>=REQUIRED_HIGHT)
                scale*=2;

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The decoder keeps one pixel out of every scale pixels along each side, so scale 4
            // reads a sixteenth of the pixels.
            o2.inSampleSize=scale;
            // A new stream is opened because the bounds pass has already read the first one.
            in=new FileInputStream(f);
            Bitmap bmp=BitmapFactory.decodeStream(in,null,o2);
            in.close();
            return bmp;
        } catch (IOException e) {
            // file could not be opened or read; no bitmap is returned
        }
        // Null is returned when the file could not be opened or read.
        return null;
    }//End of method decodeFile(...)

}//end of ProcessImageService class
