/*
 * Appends timestamped log lines to a file on external storage through one shared instance. Logging
 * does nothing until enabled is set to true. initFileName must set fileName before the first
 * write, because openLogFile builds the path from it. write opens the file lazily, keeps a running
 * byte count in fileSize, and deletes and restarts the file once that count passes the size cap.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * Volatile so that the double-checked locking in getInstance never returns a half-built
     * instance to another thread.
     */
    public static volatile FileLogger instance;
    public FileOutputStream outputStream;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in int arithmetic before it is
     * widened to long.
     */
    private static final long FILE_MAX_SIZE = 200 * 1024 * 1024;
    public String fileName;
    public File logFile;
    public boolean enabled = false;
    public long fileSize = 0;

    public static FileLogger getInstance() {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null)
                    instance = new FileLogger();
            }
        }
        return instance;
    }

    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If an existing file is already over the cap it is deleted. A new File object is then made so
     * that length() reports 0 and the append stream starts an empty file.
     */
    public final void openLogFile() {
        try {
            logFile = new File(Environment.getExternalStorageDirectory() + "/demoStore/log", fileName);
            if (!logFile.getParentFile().exists())
                logFile.getParentFile().mkdirs();

            if (!logFile.exists())
                logFile.createNewFile();

            if (logFile.length() > FILE_MAX_SIZE)
                logFile.delete();

            logFile = new File(Environment.getExternalStorageDirectory() + "/demoStore/log", fileName);
            fileSize = logFile.length();
            outputStream = new FileOutputStream(logFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initFileName(Context context) {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fileName = context.getPackageName() + "_" + formatter.format(now) + ".log";
    }

    /**
     * Order per call: check the enabled flag, open the file if needed, rotate when over the cap,
     * then write. fileSize grows by the encoded byte count, not by the number of characters, so
     * "é" adds 2.
     */
    public void write(String content) {
        if (!enabled)
            return;

        if (logFile == null) {
            openLogFile();
        }
        // Rotation closes the stream before deleting the file, and the next line is written into
        // the recreated, empty file with the count reset to 0.
        if (fileSize > FILE_MAX_SIZE) {
            LogUtil.logDebug("dev", "SdLogHelper delete sdLogFile, because length more than FILE_MAX_SIZE");
            close();
            logFile.delete();
            logFile = new File(Environment.getExternalStorageDirectory() + "/demoStore/log", fileName);
            try {
                logFile.createNewFile();
                fileSize = logFile.length();
                outputStream = new FileOutputStream(logFile, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each entry starts with CRLF and not a line break at the end, so the file begins with an
        // empty line and the last entry has no line ending.
        content = "\r\n" + formatter.format(now) + ": " + content;

        try {
            byte[] bytes = content.getBytes("utf-8");
            outputStream.write(bytes);
            outputStream.flush();
            fileSize += bytes.length;

            LogUtil.logInfo(content);
        } catch (Exception e) {
            LogUtil.logInfo(e.toString());
        }
    }

    /**
     * Joins each argument with " , ", including after the last one, so log("a", 1) writes "a , 1 ,
     * ".
     */
    public void log(Object... infos) {
        if (enabled) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Object info : infos) {
                stringBuffer.append(String.valueOf(info));
                stringBuffer.append(" , ");
            }
            write(String.valueOf(stringBuffer));
        }
    }
}
