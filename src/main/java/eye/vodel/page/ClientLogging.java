/*
 * Sets up client-side java.util.logging: a shared logger writing through one rotating file handler
 * in the logs folder under EyeConstants.getEqDir(), with the console flag set from the server URL.
 * setupForClient may run many times; on first use it builds the logger and checks that the folder
 * can be written, and on later calls it removes the existing file handlers before attaching the
 * shared handler again. clearClientLogs closes that handler, empties the folder and nulls the
 * static state, so that setupForClient starts over. ClientFormatter gives records a plain
 * multi-line layout.
 */
package eye.vodel.page;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.swing.SwingRenderingService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UtilException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class ClientLogging extends LogConfig {

   private static FileHandler clientFileHandler;

   /**
    * The handler is closed first so its files can be cleared; nulling the dir, logger and handler
    * makes setupForClient rebuild all of them.
    */
   public static void clearClientLogs() {

      if (clientFileHandler != null) {
         clientFileHandler.close();
      }

      FileUtil.clear(Log.loggingDir);
      Log.loggingDir = null;
      eyeLogger = null;
      clientFileHandler = null;
      setupForClient();
      Log.warning("#######Reset Logs#########");

   }

   /**
    * Synchronized because it reads and replaces the static logger, handler and logging dir.
    */
   public static synchronized void setupForClient() {

      // A null PLAY_URL counts as not local, so console printing is turned off.
      if (ClientConnectionService.PLAY_URL != null && ClientConnectionService.PLAY_URL.contains("localhost")) {
         PRINT_LOG_TO_CONSOLE = true;
      } else {
         PRINT_LOG_TO_CONSOLE = false;
      }

      try {

         final String fileName = "equities-lab";
         final String dir = EyeConstants.getEqDir() + "/logs/";

         File eqDir = FileUtil.ensureDir(EyeConstants.getEqDir());
         
         // After the folder is unhidden, the handler and logger are dropped so that the code below
         // rebuilds them.
         if (FileUtil.isWindows() && eqDir.isHidden()) {
            SwingRenderingService.emergencyStartupReport("Your " + eqDir.getCanonicalPath() + " directory is hidden. We will attempt to fix it now...");
            FileUtil.ensureNotHidden(eqDir);
            if (clientFileHandler != null) {
               clientFileHandler.close();
               clientFileHandler = null;
            }
            Log.loggingDir = null;
            eyeLogger = null;

         }
         
         if (eyeLogger == null) {

            if (Log.loggingDir == null) {
               Log.loggingDir = new File(dir);
               FileUtil.ensureDir(Log.loggingDir);
            }

            eyeLogger = commonSetup(new StandardFormatter());

            // If the readme cannot be written, the stack trace is printed, the user is told, and
            // the process exits with status -1.
            try {
               // test that we can write:
               FileUtil.saveFile(Log.loggingDir.getAbsoluteFile() + "/readme.txt", "Logs rotate from 0 to 19, most recent logs are always 0. We rotate the log everytime the page is reloaded or restored");
            } catch (Throwable e) {
               System.out.print(ExceptionUtil.toStringWithStackTrace(e));
               SwingRenderingService.emergencyStartupReport("Your " + Log.loggingDir.getParentFile().getCanonicalPath() + " directory cannot be written to. Try renaming it and running Equities Lab again.");
               System.exit(-1);
            }

         } else {            
            // When setup is repeated, existing file handlers are removed before one is added again,
            // and all but the shared client handler are closed, so handlers never pile up or leave
            // files open.
            for (Handler h : eyeLogger.getHandlers()) {
               if (h instanceof FileHandler) {
                  //don't leak these...
                  ((FileHandler) h).flush();
                  if (h != clientFileHandler) {
                     ((FileHandler) h).close();
                  }
                  eyeLogger.removeHandler(h);
               }
            }
         }

         // Names the file that the pattern below produces for generation 0 and unique number 0,
         // which is the newest log.
         loggingFileName = (dir + fileName + ".0.0.log");

         // The handler is created only once and reused on later setups, so old files are pruned
         // only at that point.
         if (clientFileHandler == null) {
            // rotate over 20 files of up to 1,000,000 bytes each,
            // after removing log files older than 3 days

            File[] files = new File(dir).listFiles();

            // File.listFiles returns null when the path is not a directory or cannot be read.
            if (files == null) {
               throw new UtilException(dir + " is not a directory and/or we could not access it. We need to access this directory.");
            }

            for (File f : files) {
               // Only files whose names start with "equities-lab" and that DateUtil.isDaysOlder
               // reports as older than 3 days are deleted.
               if (f.getName().startsWith(fileName)) {
                  if (DateUtil.isDaysOlder(new Date(f.lastModified()), 3)) {

                     f.delete();

                  }
               }
            }

            // %g is the rotation generation and %u a number that keeps names unique; with a limit
            // of 1,000,000 bytes and a count of 20, generations 0 to 19 are kept.
            clientFileHandler = new FileHandler(dir + fileName + ".%g.%u.log", 1000000, 20);

         }

         clientFileHandler.setFormatter(new StandardFormatter());
         // Re-adding is safe because the else branch above removed this handler from the logger.
         eyeLogger.addHandler(clientFileHandler);

         configure();

      } catch (SecurityException e) {
         throw ExceptionUtil.wrap(e);
      } catch (IOException e) {
         throw ExceptionUtil.wrap(e);

      }
   }

   /**
    * Layout: a blank line, then the timestamp followed directly by the level, a space and the
    * logger name, then the raw message without parameter substitution, then any stack trace. All
    * calls on one instance share the single Date field.
    */
   public static class ClientFormatter extends Formatter {

      private final Date current = new Date();

      @Override
      public String format(LogRecord record) {
         StringBuilder sb = new StringBuilder();
         sb.append("\n");

         record.getMillis();
         current.setTime(record.getMillis());
         sb.append(LogConfig.format.format(current));
         sb.append(record.getLevel());
         sb.append(" ");
         sb.append(record.getLoggerName());
         sb.append("\n");
         sb.append(record.getMessage());
         sb.append("\n");
         if (record.getThrown() != null) {
            sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
         }
         return sb.toString();
      }

   }
}
