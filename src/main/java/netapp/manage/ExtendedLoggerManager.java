/*
 * Sends the package's log calls to one shared Log4j logger. After any message whose level passes
 * the root logger's level, it checks whether the log file has grown past the size set in a
 * logrotate config, and if so it runs the external logrotate program. getLogger creates the
 * LoggerContext once and passes it to LoggerInitializer. logMessage reads the root level from that
 * context to decide both whether to log and whether to check, so each qualifying message reads the
 * config file and the log file's size.
 */
package netapp.manage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class ExtendedLoggerManager extends LogManager{
	/**
	 * Set lazily under getLogger's lock; logMessage reads it only after getLogger returns, so it
	 * is non-null there.
	 */
	static LoggerContext context = null; 
	static String LoggerContextName="NMSDK_LOGGING";
	
	public static synchronized Logger getLogger(String name) {
		LoggerInitializer initializer= new LoggerInitializer();
		if(context == null){
			context=new LoggerContext(LoggerContextName, null, "");
			initializer.initiateLogger(context);
		}
		// The name argument is unused: every caller gets the same logger, named by
		// LoggerContextName.
		return context.getLogger(LoggerContextName);
	}
	
	public static void logMessage(String level,String message, String name){
		Logger logger= getLogger(name);
		// The root level is compared by name. For a name not listed below, such as ALL, messages
		// still reach the logger but no rotation check runs.
		String globalLoggerLevel = context.getRootLogger().getLevel().toString();
		if(globalLoggerLevel.equals("OFF")) {
			//logging is disabled
		} else {
			// Level names must be lowercase; an unknown name logs nothing.
			if(level.equals("info")){
				logger.info(message);
			} else if(level.equals("debug")){
				logger.debug(message);
			} else if(level.equals("error")){
				logger.error(message);
			} else if(level.equals("warn")){
				logger.warn(message);
			} else if(level.equals("trace")){
				logger.trace(message);
			} else if(level.equals("fatal")){
				logger.fatal(message);
			}
			// True when the message level is at or above the root level, for example a warn
			// message under root INFO.
			if ((globalLoggerLevel.equals("TRACE") &&
				(level.equals("trace") ||
				 level.equals("debug") ||
				 level.equals("info")  ||
				 level.equals("warn")  ||
				 level.equals("error") ||
				 level.equals("fatal"))) ||
			(globalLoggerLevel.equals("DEBUG") && 
				(level.equals("debug") || 
				 level.equals("info") || 
				 level.equals("warn") || 
				 level.equals("error") || 
				 level.equals("fatal"))) || 
			(globalLoggerLevel.equals("INFO") && 
				(level.equals("info") || 
				 level.equals("warn") || 
				 level.equals("error") || 
				 level.equals("fatal"))) || 
			(globalLoggerLevel.equals("WARN") && 
				(level.equals("warn") || 
				 level.equals("error") || 
				 level.equals("fatal"))) || 
			(globalLoggerLevel.equals("ERROR") && 
				(level.equals("error") || 
				 level.equals("fatal"))) || 
			(globalLoggerLevel.equals("FATAL") && 
				(level.equals("fatal"))) 
			) {
				executeLogRotateAndIntegrityCheck();
			}
		}
	}
	
	private static boolean isRotateLogFile(String logrotateConf, String logFilePath) {
		long logFileSize = 0;
		File fileobj = new File(logFilePath);
		// Returns false if the log file is missing or not a regular file, and likewise for the
		// config below, so rotation needs both.
		if(fileobj.exists() && fileobj.isFile()) {
			fileobj = null;
		} else {
			return false;
		}
		fileobj = new File(logFilePath);
		logFileSize=fileobj.length(); //size is in bytes
		
		fileobj = new File(logrotateConf);
		if(fileobj.exists() && fileobj.isFile()) {
			//config file present
		} else {
			return false;
		}
		try {
		    String str;
		    String rotateSizeInString = "";
		    List<String> lines = Files.readAllLines(Paths.get(logrotateConf));
		    for (int i = 0; i < lines.size(); i++) {
		        str=lines.get(i).toLowerCase();
		        // The first line containing size anywhere is used, so lines such as maxsize also
		        // match; the value is everything after that word.
		        int index = str.indexOf("size");
		        if(index != -1) {
		        	rotateSizeInString=str.substring(index + "size".length());
		        	break;
		        }
		    }
		    if(rotateSizeInString != "") {
		    	// Non-digits are stripped, so "size 10m" gives 10. A line with no digits makes
		    	// parseLong throw, which ends in false below. A value of 0 turns rotation off.
		    	String rotateSizeDigits=rotateSizeInString.replaceAll("[^0-9]", "");
		    	if(Long.parseLong(rotateSizeDigits) == 0) {
		    		return false;
		    	}
		    	//size fetching from config file ends; unit suffix is read from the raw value
		    	if(rotateSizeInString.indexOf("k") != -1) {
		    		long rotateSizeInK = Long.parseLong(rotateSizeDigits)*1024;
		    		if(logFileSize > rotateSizeInK) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	} else if(rotateSizeInString.indexOf("m") != -1) {
		    		long rotateSizeInM = Long.parseLong(rotateSizeDigits)*1024*1024;
		    		if(logFileSize > rotateSizeInM) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	} else if(rotateSizeInString.indexOf("g") != -1) {
		    		long rotateSizeInG = Long.parseLong(rotateSizeDigits)*1024*1024*1024;
		    		if(logFileSize > rotateSizeInG) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	} else {
		    		//default is bytes
		    		if(logFileSize > Long.parseLong(rotateSizeDigits)) {
		    			return true;
		    		} else {
		    			return false;
		    		}
		    	}
	    } else {
	    	return false;
	    	}
		} catch (Exception e) {
		    // An unreadable config or an unparsable number prints a stack trace and falls through
		    // to false.
		    e.printStackTrace();
		}
		return false;
	}
	
	public static void executeLogRotateAndIntegrityCheck() {
		String separator = File.separator;
		try {
			String exe;
			String conf;
			String statuspath;
			String logpath;
			// A non-blank NMSDK_LOG_LOCATION sets the base for the config, status and log paths;
			// otherwise a fixed default for each platform is used.
			String nmsdkLogLocation = System.getenv("NMSDK_LOG_LOCATION");
			//If OS is windows use windows path
			if(isWindows()) {
				exe="logrotate.exe";
				if(nmsdkLogLocation != null && !nmsdkLogLocation.isEmpty()
	                    && !nmsdkLogLocation.trim().isEmpty()) {
	                conf=nmsdkLogLocation + separator + "etc" + separator + "logrotatescript.config";
	                statuspath=nmsdkLogLocation + separator + "logs" + separator + "logrotate.status";
	                logpath=nmsdkLogLocation + separator + "logs" + separator + "nmsdk.log";
	            } else {
	                conf="C:" + separator + "nmsdk" + separator + "etc" + separator + "logrotatescript.config";
	                statuspath="C:" + separator + "nmsdk" + separator + "logs" + separator + "logrotate.status";
	                logpath="C:" + separator + "nmsdk" + separator + "logs" + separator + "nmsdk.log";
	            }	
			//For all other platforms use the standard linux path
			} else {
				exe="logrotate";
				if(nmsdkLogLocation != null && !nmsdkLogLocation.isEmpty()
	                    && !nmsdkLogLocation.trim().isEmpty()) {
	                conf=nmsdkLogLocation + separator + "etc" + separator + "logrotatescript.config";
	                statuspath=nmsdkLogLocation + separator + "logs" + separator + "logrotate.status";
	                logpath=nmsdkLogLocation + separator + "logs" + separator + "nmsdk.log";
	            } else {
	                conf=separator + "var" + separator + "log" + separator + "nmsdk" + separator + "etc" + separator + "logrotatescript.config";
	                statuspath=separator + "var" + separator + "log" + separator + "nmsdk" + separator + "logs" + separator + "logrotate.status";
	                logpath=separator + "var" + separator + "log" + separator + "nmsdk" + separator + "logs" + separator + "nmsdk.log";
	            }
			}
	
			Process p = null;
			String[] command=null;
			//If Operating system is windows use different command
			if(isWindows()) {
				// logrotate receives the config path, -s with the state file it keeps between
				// runs, and -v.
				command=new String[] {exe, conf, "-s", statuspath, "-v"};
			}else {
				command=new String[] {exe, conf, "-s", statuspath, "-v"};
			}
			
			File file = new File(conf);
			// The process starts only when the config exists and the log file is over the
			// configured size.
			if(file.exists() && isRotateLogFile(conf, logpath)) {
				// The verbose output is discarded, so logrotate never blocks on a full pipe.
				p = new ProcessBuilder(command).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				// Waiting makes the logging call that triggered the check block until logrotate
				// exits.
				p.waitFor();
			}
		} catch (IOException e) {
			// ignored: rotation is skipped when logrotate cannot be run
		} catch (InterruptedException e) {
			// This goes back through logMessage, which may start another rotation check.
			ExtendedLoggerManager.logMessage("error", e.getMessage(), ExtendedLoggerManager.class.getName());
		}
	}

	private static boolean isWindows() {
	    // Any os.name that contains win, in any letter case, counts as Windows.
	    return (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
	}
}
