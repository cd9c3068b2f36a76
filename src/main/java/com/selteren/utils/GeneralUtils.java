/*
 * Static helpers for the app's screens and services: making a name unique against a list, sizing
 * side padding from the display width, detecting large screens and platform levels, starting the
 * mute and notification services, building a SubjectObject from a database row, tinting icons,
 * checking connectivity, restarting the app, and decoding images at reduced size. The methods
 * share no state. Each one works only from its arguments, the given Context and the platform.
 */
package com.selteren.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.service.MuteService;
import com.selteren.service.NotificationService;

import java.io.File;
import java.util.List;

public final class GeneralUtils {
    
    /**
     * The constructor throws, so the class cannot be instantiated even through reflection; it only
     * holds static methods.
     */
    private GeneralUtils() {
        throw new AssertionError();
    }
    
    /**
     * Returns name if usedNames lacks it, otherwise the next free variant with a trailing counter
     * in parentheses; usedNames must not be null, and a null name is treated as empty. A name
     * already ending in a one- or two-digit counter has that counter raised; any other name gets
     * "(2)" appended and is checked again by recursion. Example: with "Notes" and "Notes(2)" both
     * used, "Notes" becomes "Notes(2)", which parses as counter 2, and "Notes(3)" is returned if
     * free.
     */
    public static String findUnusedName(String name, List<String> usedNames) {
        if(name==null)name = "";
        if(usedNames.contains(name)){
            int currentCounter = -1;
            if(name.length()>=3 && name.endsWith(")")){
                // Single-digit case first: for "A(7)" the character three from the end is "(", so
                // the digit before ")" is parsed; a non-numeric character leaves the counter at
                // -1.
                if((""+name.charAt(name.length()-3)).equals("(")){
                    try{
                        currentCounter = Integer.parseInt(""+name.charAt(name.length()-2));
                    }catch(Throwable t){  }
                }
                else if(name.length()>=4 && (""+name.charAt(name.length()-4)).equals("(")){
                    // Two-digit case: for "A(12)" the "(" sits four from the end and "12" is
                    // parsed.
                    try{
                        currentCounter = Integer.parseInt(name.substring(name.length()-3, name.length()-1));
                    }catch(Throwable t){  }
                }
            }
            // No counter, or a counter of 99 or more, falls to the else branch, so "A(99)"
            // continues the search from "A(99)(2)".
            if(currentCounter >= 0 && currentCounter != -1 && currentCounter < 99){
                String nameWithoutCounter = name;
                // Strips the counter with its parentheses, three characters for one digit and four
                // for two, leaving the base that new counters are appended to.
                if(currentCounter<=9)nameWithoutCounter = nameWithoutCounter.substring(0, name.length()-3);
                else nameWithoutCounter = nameWithoutCounter.substring(0, name.length()-4);
                String newName;
                while(true){
                    currentCounter++;
                    // If every counter up to 99 is taken, the search restarts on the input name
                    // with "(2)" appended, so the result carries a second counter group.
                    if(currentCounter > 99){
                        name =  findUnusedName(name+"(2)", usedNames);
                        break;
                    }
                    newName = nameWithoutCounter+"("+currentCounter+")";
                    if(!usedNames.contains(newName)){
                        name = newName;
                        break;
                    }
                }
            }
            else {
                name =  findUnusedName(name+"(2)", usedNames);
            }
        }
        return name;
    }
    
    /**
     * Calculates the side padding of views with depending on the screen size. 400 dp width is the default
     * width for most of the views.
     * @param context Context to work with
     * @return Padding for most view in px
     */
    public static int getViewPadding(Context context) {
        // Reads the default display's metrics and converts its pixel width to dp, rounding to the
        // nearest whole dp.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        float displayWidthInPx = displaymetrics.widthPixels;
        float logicalDensity = displaymetrics.density;
        int displayWidthInDP = (int) (displayWidthInPx / logicalDensity + 0.5f);
        // Example: 1080 px at density 2.625 is 411.4 dp, rounded to 411; (411 - 400) / 2 gives 5
        // dp per side, which dpToPx converts back. A display narrower than 400 dp yields a
        // negative value.
        int paddingInDP = (displayWidthInDP - 400) / 2;

        return DisplayUtils.dpToPx(context, paddingInDP);
    }
    
    /**
     * Returns true if the given context is configured as tablet, false else.
     */
    public static boolean isHoneycombTablet(Context context) {
        // The mask isolates the screen-size bits, so both large and xlarge layouts count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * determine if the device runs Android 3.0 or newer
     */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * determine if the device runs Android 5.0 or newer
     */
    public static boolean isAndroid5OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    
    /**
     * mute the phone
     */
    public static void updateMute(Context context, int settings_mute) {
        // Only a nonzero setting starts MuteService; zero does nothing here and stops no service
        // already running.
        if (settings_mute != 0) {
            Intent intentMute = new Intent(context, MuteService.class);
            context.startService(intentMute);
        }
    }

    /**
     * start intent for setting notifications
     */
    public static void updateNotifications(Context context) {
        // Starts NotificationService on every call, with no extras and no setting checked.
        Intent intentMute = new Intent(context, NotificationService.class);
        context.startService(intentMute);
    }
    
    public static int getViewElementFontColor(int normalTextcolor) {
        // Returns its argument unchanged, so view elements get the normal text color.
        return normalTextcolor;// TODO: Set to color which differs from normalTextcolor, but is readable on all themes
    }
    
    public static final SubjectObject getSubjectFromCursor(Cursor myCursor){
        // Reads the cursor's current row by column name, so the cursor must sit on a valid row and
        // contain every column listed; the argument order must match the SubjectObject
        // constructor.
        return new SubjectObject(
                myCursor.getLong(myCursor.getColumnIndex("_id")), 
                myCursor.getString(myCursor.getColumnIndex("subject")), 
                myCursor.getString(myCursor.getColumnIndex("subjectshort")), 
                myCursor.getString(myCursor.getColumnIndex("type")), 
                myCursor.getString(myCursor.getColumnIndex("room")), 
                myCursor.getString(myCursor.getColumnIndex("teacher")), 
                myCursor.getInt(myCursor.getColumnIndex("day")), 
                myCursor.getInt(myCursor.getColumnIndex("starthours")), 
                myCursor.getInt(myCursor.getColumnIndex("startminutes")), 
                myCursor.getInt(myCursor.getColumnIndex("endhours")), 
                myCursor.getInt(myCursor.getColumnIndex("endminutes")), 
                myCursor.getInt(myCursor.getColumnIndex("textcolor")), 
                myCursor.getInt(myCursor.getColumnIndex("backgroundcolor")), 
                myCursor.getString(myCursor.getColumnIndex("subjectgroup")), 
                myCursor.getString(myCursor.getColumnIndex("cycle")), 
                myCursor.getLong(myCursor.getColumnIndex("cyclestartdate")), 
                myCursor.getLong(myCursor.getColumnIndex("startdate")), 
                myCursor.getLong(myCursor.getColumnIndex("enddate")),
                myCursor.getInt(myCursor.getColumnIndex("repeatmode")),
                myCursor.getLong(myCursor.getColumnIndex("KEY_SUBJECT_ICALENDAR")),
                myCursor.getString(myCursor.getColumnIndex("KEY_SUBJECT_UID")));
    }
    
    public static Drawable getColoredIcon(Context context, int drawableID, int selectedDesign){
    	Drawable d = context.getResources().getDrawable(drawableID);
    	if (d != null) {
    	    // mutate() gives this drawable its own state, so the color filter does not tint other
    	    // uses of the same resource.
    	    d.mutate();
    	    // selectedDesign indexes DESIGN_ICON_COLOR and must be within its bounds; SRC_ATOP
    	    // paints the color only over the icon's opaque pixels.
    	    d.setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
    	}
    	return d;
    }
    
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline; a connection still being set up
        // already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * Restart the app
     */
    public static final void restartApp(Context context) {
        // The cast requires a ContextWrapper such as an Activity; the launch intent is looked up
        // for this app's own package.
        Intent i = ((ContextWrapper)context).getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(((ContextWrapper) context).getBaseContext().getPackageName());
        // CLEAR_TOP closes activities above an existing instance of the launch activity, so the
        // restart returns to it instead of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
    
    /**
     * Returns the name to be used for the default timetable with a certain number (id).
     * @param context
     * @param number
     * @return The default name for this timetable
     */
    public static final String getDefaultTimetableLabel(Context context, int number){
        // Example: number 3 gives the localized timetable string followed by " 3".
        return context.getResources().getString(R.string.timetable) + " " + number;
    }
    
    public static int getAppVersionCode(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // Stays -1 when the package lookup fails, which callers can tell apart from a real version
        // code.
        int myVersionCode = -1;
        try {
            PackageInfo myPackageInfo = packageManager.getPackageInfo(packageName, 0);
            myVersionCode = myPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return myVersionCode;
    }
    
    /**
     * Loads an image file, downsampled by the ratio of its larger side to newSize.
     * @param path the file path
     * @param newSize the size to fit the file into
     * @return the scaled bitmap, or null if the file could not be decoded
     */
    public static Bitmap getScaledBitmap(String path, int newSize){
    	File image = new File(path);
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// The first pass decodes only the bounds, filling outWidth and outHeight without
    	// allocating pixels; for an undecodable file both stay -1 and null is returned.
    	options.inJustDecodeBounds = true;
    	options.inInputShareable = true;
    	options.inPurgeable = true;
    	BitmapFactory.decodeFile(image.getPath(), options);
    	Bitmap bitmap = null;
    	if (options.outWidth != -1 && options.outHeight != -1) {
            int largerSide = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Integer ratio of the larger side to newSize, which must not be zero: a 4000 x 3000
            // image with newSize 1000 gives 4 and decodes to about 1000 x 750; a ratio below 1
            // means no downsampling.
            opts.inSampleSize = largerSide / newSize;
            bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
        }
        return bitmap;
    }
}
