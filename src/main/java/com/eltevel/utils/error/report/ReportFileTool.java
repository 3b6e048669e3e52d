/*
 * Appends lines to a daily error report file named base + ".yyyy-MM-dd.log", where the base is
 * logs/errorReport under the user's home. A static initializer sets the path, opens the file
 * channel in append mode and starts a daemon thread that reopens the channel when the day changes.
 * writeln and the rotation thread share the volatile fcout. changeReportFile switches to a new
 * base name.
 */
package com.eltevel.utils.error.report;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportFileTool {

    private static String                 reportFile        = null;
    /**
     * Volatile, so writing threads see the channel that replaced it after a rotation or a
     * changeReportFile call.
     */
    private static volatile FileChannel   fcout             = null;
    private static final int              BUFF_SIZE         = 1024;
    private static final String           DAY_FORMAT        = "yyyy-MM-dd";
    private static final byte             LINE_SEPERATOR    = 10;

    static {
        // The path must be set first, because the channel's file name is built from reportFile. If
        // opening fails, fcout stays null and writeln silently does nothing until changeReportFile
        // succeeds.
        initLogPath();
        try {
            initDestFileChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startRotateThread();
    }

    public static void changeReportFile(String newReportFile) {
        // The new channel is opened before the old one is closed, so writers never see a closed
        // channel during the swap. If the new file cannot be opened, the old one stays in use.
        FileChannel oldFh = fcout;
        String oldFile = reportFile;
        reportFile = newReportFile;
        try {
            initDestFileChannel();
        } catch (Exception e) {
            e.printStackTrace();
            reportFile = oldFile;
            return;
        }
        if (oldFh != null) {
            try {
                oldFh.close();
            } catch (Exception e) {
            }
        }
    }

    private static String getCurrentReportFileName(String basicName) {
        // A new SimpleDateFormat is made on every call because the class is not thread-safe.
        DateFormat df = new SimpleDateFormat(DAY_FORMAT);
        return basicName + "." + df.format(new Date()) + ".log";
    }

    private static void initDestFileChannel() throws IOException {
        fcout = new FileOutputStream(getCurrentReportFileName(reportFile), true).getChannel();
    }

    private static void initLogPath() {
        String homeDir = System.getProperty("user.home");
        // On Windows, or when user.home is missing, a fixed Unix home folder is used instead.
        if (homeDir == null || isWindows()) {
            homeDir = "/home/app_admin";
        }
        // Trims a trailing slash so the path does not get a doubled separator.
        if (homeDir.endsWith("/")) homeDir = homeDir.substring(0, homeDir.length() - 1);
        reportFile = homeDir + "/logs/errorReport";
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().indexOf("window") != -1;
    }

    private static void startRotateThread() {
        Thread t = new Thread() {
            public void run() {
                boolean daemonStopping = false;
                // the hour of day going backwards means a new day has started
                int lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Checks once a second; an interrupt ends the loop and the thread.
                while (!daemonStopping) {
                    try {
                        Thread.sleep(1000);
                        Thread.yield();
                    } catch (InterruptedException e) {
                        daemonStopping = true;
                        continue;
                    }
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    if (hour < lastHour) {
                        try {
                            FileChannel oldFh = fcout;
                            // Reopening rebuilds the name from the current date, so lines after
                            // midnight go to the new day's file.
                            initDestFileChannel();
                            oldFh.close();
                            System.out.println("rotate errorReport :" + reportFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // lastHour moves on even if reopening failed, so a failed rotation is not
                        // retried until the next day.
                        lastHour = hour;
                    } else if (hour > lastHour) {
                        lastHour = hour;
                    }
                }
            }
        };
        t.setName("ReportLogRotaterTimer");
        t.setDaemon(true);
        t.start();
    }

    public static void writeln(CharSequence s) {
        if (fcout == null) {
            return;
        }
        if (s == null) {
            return;
        }
        ByteBuffer bos = ByteBuffer.allocate(BUFF_SIZE);
        try {
            for (int i = 0; i < s.length(); i++) {
                // Each char is cast to byte, which keeps only its low 8 bits: 'é' (U+00E9) is
                // stored as 0xE9, while chars above U+00FF lose their high byte.
                bos.put((byte) s.charAt(i));
            }
            bos.put(LINE_SEPERATOR);
        } catch (Exception e) {
            // line longer than the buffer: the rest is dropped
        }
        // flip sets the limit to the bytes already put, so only those are written.
        bos.flip();
        try {
            // Write errors are ignored, and the line is lost.
            fcout.write(bos);
        } catch (Exception e) {
        }
    }

}
