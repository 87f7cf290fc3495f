package it.norbero.callforwarding_sdk.logger;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import it.norbero.callforwarding_sdk.logger.helpers.FileLogHelper;
import it.norbero.callforwarding_sdk.logger.helpers.FileLogHelperCallBack;
import it.norbero.callforwarding_sdk.logger.helpers.LogcatHelper;
import it.norbero.callforwarding_sdk.logger.helpers.MemoryLogHelper;
import it.norbero.callforwarding_sdk.logger.helpers.StandardLogHelper;
import it.norbero.callforwarding_sdk.logger.models.LogItem;
import it.norbero.callforwarding_sdk.logger.models.LogPriority;
import it.norbero.callforwarding_sdk.logger.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

// -----------------------------------------------------------------------
// this class creates a log system that can run log in logcat,
// file, or use a standard way and testing the data with logcat
// -----------------------------------------------------------------------
public class Log {

    // -----------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------

    private static boolean initialized = false;
    /**
     * Stays null until init runs. Most methods below read it without a null check, so they require
     * init first.
     */
    private static LogConfiguration logConfiguration = null;
    private static int processId;
    private static String packageName;
    private static String appName;
    private static MemoryLogHelper memoryLogHelper;
    private static LogcatHelper logcatHelper;
    private static StandardLogHelper standardLogHelper;
    private static FileLogHelper fileLogHelper;
    /**
     * Receiver waiting for the next zip result. getLogZipFile sets it, and the next zip to complete
     * takes and clears it under the class lock.
     */
    private static LogCallBack logCallBack;

    // -----------------------------------------------------------------------
    // Initialization
    // -----------------------------------------------------------------------

    // Init logger
    public static synchronized boolean init(Context context, LogConfiguration config) throws IOException, GeneralSecurityException{

        // Check if log already initialized
        if(initialized){

            // Trace log
            android.util.Log.d(appName, "[Log] Already initialized!");
            // A second init keeps the first configuration and helpers. The new config is ignored
            // until finish has run.
            return false;
        }

        // Attach configuration
        logConfiguration = config;

        // Get process id
        processId = android.os.Process.myPid();

        // Get package name
        packageName = context.getPackageName();

        // Get app name
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        // Init log helpers
        memoryLogHelper = new MemoryLogHelper(context, logConfiguration);
        // The memory queue runs in every output mode, including STANDARD.
        memoryLogHelper.start();
        // The logcat helper is always created, so the delete methods can use it. It is started
        // only when output is not STANDARD.
        logcatHelper = new LogcatHelper(context, logConfiguration);

        //check if output is STANDARD or FILE
        if(logConfiguration.getOutputType() != LogConfiguration.OutputType.STANDARD){

            //start thread that reads from logcat every time interval
            logcatHelper.start();
        }

        // All helpers are assigned here and are never reset by finish. Calling a delete method
        // before the first init meets null helpers.
        standardLogHelper = new StandardLogHelper();
        fileLogHelper = new FileLogHelper(context, logConfiguration, new FileLogHelperCallBack() {

            @Override
            public void onLogDirZipped(String logZipFilePath) {

                // Taken now, so a later getLogZipFile's callback is left for the later zip.
                LogCallBack zipCallBack;
                synchronized (Log.class) {
                    zipCallBack = logCallBack;
                    logCallBack = null;
                }

                //convert the zip file path to a Uri on the main thread and hand it to the callback
                new Handler(Looper.getMainLooper()).post(() -> {

                    // The authority must equal the package name plus ".provider", as declared for
                    // the FileProvider in the manifest. FileProvider throws
                    // IllegalArgumentException if it does not match or if the file lies outside
                    // its configured paths.
                    Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(logZipFilePath));

                    // Each zip result reaches at most one callback. A later zip with no new
                    // callback set delivers nothing.
                    if(zipCallBack != null){
                        zipCallBack.onLogZipFileGot(fileUri);
                    }
                });
            }
        });
        // Started in every mode, although entries are queued to it only when output is FILE.
        fileLogHelper.start();

        // Log initialized, save to class attribute
        initialized = true;

        // Return true
        return true;
    }

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    // Get configuration
    public synchronized static LogConfiguration getLogConfiguration(){
        return logConfiguration;
    }

    // Is encryption enabled
    public synchronized static boolean isEncryptionEnabled(){

        // Return true if enabled
        return (logConfiguration != null && logConfiguration.isEncryptionEnabled());
    }

    // Finish logger
    public synchronized static boolean finish(){
        // Passes an array holding one null element, so the varargs parameter is not null.
        // finish(Object...) then logs it through e() rather than taking the logcat-only branch.
        return finish(new Object[] {null});
    }

    /**
     * Only a literal null array reaches the logcat-only branch. Logging happens before initialized
     * is cleared, because log() returns early once it is false.
     */
    public synchronized static boolean finish(Object... objects){

        // Check if log initilized
        if(!initialized) {

            // Log already finished
            return true;
        }

        //if objects is not null call, otherwise log last items write in queue
        if(objects != null){

            // Log message
            e(objects);
        }
        else {

            //log
            logLatestFromLogcat();
        }

        // Remove log helper
        memoryLogHelper.stop();
        // Mirrors init, where the logcat helper is started only outside STANDARD mode.
        if (logConfiguration.getOutputType() != LogConfiguration.OutputType.STANDARD) {
            logcatHelper.stop();
        }
        fileLogHelper.stop();

        // Set log as not initialized
        initialized = false;

        // Return true
        return true;
    }


    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------

    public synchronized static void v(Object... objects){
        // All five priority methods are no-ops until init succeeds and after finish.
        log(LogPriority.VERBOSE, objects);
    }

    public synchronized static void d(Object... objects){
        log(LogPriority.DEBUG, objects);
    }

    public synchronized static void i(Object... objects){
        log(LogPriority.INFO, objects);
    }

    public synchronized static void w(Object... objects){
        log(LogPriority.WARNING, objects);
    }

    public synchronized static void e(Object... objects){
        log(LogPriority.ERROR, objects);
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    //'log' function that will work based on the output type defined in the LogConfiguration file
    private synchronized static void log(int priority, Object... objects){

        // Check if log initilized
        if(!initialized){

            // Return
            return;
        }

        // Log from logcat
        logLatestFromLogcat();

        // Log objects with priority
        logLatestFromCode(priority, objects);
    }

    // Log from logcat
    private synchronized static void logLatestFromLogcat(){

        // Check if log initilized
        if(!initialized){

            // Return
            return;
        }

        // Copy log items from logcat
        LinkedList<LogItem> logItems = logcatHelper.getList();

        // Add items to memory list and eventually write to file
        memoryLogHelper.addToQueue(logItems);
        // Logcat entries go to the file only in FILE mode. The memory queue receives them in every
        // mode.
        if(logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE){
            fileLogHelper.addToQueue(logItems);
        }
    }

    // Log from objects
    private synchronized static void logLatestFromCode(int priority, Object... objects){

        // Create item
        LogItem logItem = new LogItem(
                Calendar.getInstance().getTime(),
                processId,
                Thread.currentThread().getId(),
                packageName,
                priority,
                appName,
                Utils.objectsToString(objects));

        //check if output if STANDARD or FILE
        if(logConfiguration.getOutputType() == LogConfiguration.OutputType.STANDARD){

            // In STANDARD mode, entries from code bypass the memory queue. getLatestLogsFromMemory
            // then holds only logcat entries.
            standardLogHelper.log(logItem);

        }
        else if(logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE){

            // Add item to memory list and eventually write to file
            memoryLogHelper.addToQueue(logItem);
            fileLogHelper.addToQueue(logItem);
        }
    }

    // Get latest log from memory queue by filtering the log priority (verbose, debug, info, warning, error)
    public synchronized static List<String> getLatestLogsFromMemory(){

        //set all values of filteredPriority to true
        return getLatestLogsFromMemory(true, true, true, true, true, true) ;
    }

    /**
     * The flags select which priorities to include. Reading this requires init to have run at
     * least once, because memoryLogHelper is used even when refresh returns early.
     */
    public synchronized static List<String> getLatestLogsFromMemory(boolean success, boolean verbose, boolean debug, boolean info, boolean warning, boolean error){

        // Refresh memory queue
        refresh();

        // Create and return list
        return memoryLogHelper.getLatestLogStringList(success, verbose, debug, info, warning, error);
    }

    //Refresh memory queue service by reading latest objects and saving in the queue
    public synchronized static void refresh(){

        // Check if log initilized
        if(!initialized){

            // Return
            return;
        }

        //log
        logLatestFromLogcat();

        //if output is type FILE, than write to file
        if(logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE){
            // In FILE mode, pending queue items are written out now, without waiting for the
            // helper's own cycle.
            fileLogHelper.writeOnceToFile();
        }
    }


    // -----------------------------------------------------------------------
    // Delete logs methods
    // -----------------------------------------------------------------------

    public synchronized static void deleteLogs(){
            // Clears memory, logcat and file logs in that order. The file part applies only in
            // FILE mode.
            deleteMemoryLog();
            deleteLogcatLog();
            deleteFileLog();
    }

    //delete memory log
    public synchronized static void deleteMemoryLog(){
           memoryLogHelper.clear();
    }

    //delete logcat log
    public synchronized static void deleteLogcatLog(){
            logcatHelper.clear();
    }

    //delete file log
    public synchronized static void deleteFileLog(){
        if(logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE){

            fileLogHelper.deleteAllFiles();
        }
    }

    //get the log zip file Uri
    public synchronized static void getLogZipFile(LogCallBack logCallBack){

        // Check if log initilized
        if(!initialized){

            // Return
            return;
        }

        // Log from logcat
        logLatestFromLogcat();

        //if output is type FILE, than call zip
        if(logConfiguration.getOutputType() == LogConfiguration.OutputType.FILE){

            // The callback is stored only in FILE mode. In other modes it is never called. A
            // second call before the zip completes replaces the first callback.
            Log.logCallBack = logCallBack;
            fileLogHelper.zipLogDir();
        }
    }
}
