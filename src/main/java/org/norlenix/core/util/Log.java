/*
 * Static front end that sends every logging call to one shared MyLog. File names are resolved
 * against the Status home directory unless setupLoggerPath is given a full path. A setup method,
 * or a constructor that calls one, must run before any logging call, since every method uses the
 * static logger. debug, info and warn check for size-based rotation first; the error methods do
 * not.
 */
package org.norlenix.core.util;

import org.norlenix.core.model.Status;

public class Log {

    private static MyLog logger;
    private static String filename;
    
    /**
     * Building an instance only reconfigures the shared static logger; the object itself holds no
     * state.
     */
    public Log() {
        filename = Status.getInstance().home+"Norlenix.log";                
        setupLogger();
    }

    public Log(String fname) {
        filename = Status.getInstance().home+fname;                
        setupLogger(fname);
    }

    public static void setupLogger() {
        filename = Status.getInstance().home+"Norlenix.log";                        
        // Each setup call makes a new MyLog, replacing the previous one for every caller.
        logger = new MyLog(filename);
    }

    public static void setupLogger(String fname) {            
        filename = Status.getInstance().home+fname                ;
        logger = new MyLog(filename);
    }         
    
    public static void setupLoggerPath(String fpath) {            
        filename = fpath;            
        logger = new MyLog(filename);
    }                
    
    /**
     * Unlike the setup methods, this keeps the current MyLog and only points its file appender at
     * a new file.
     */
    public static void SetMainFilename(String name)    
    {
        filename = Status.getInstance().home+name;        
        logger.SetFilename(filename);
    }
    
    public static void disable()
    {
        logger.disable();
    }
    
    public static void enable()
    {
        logger.enable();
    }    

    /**
     * Raises the threshold to WARN, so debug and info messages are dropped.
     */
    public static void nodebug()
    {
        logger.nodebug();
    }
    
    public static void debug(String msg) {    
        logger.checkRotate();
        logger.debug(msg);
    }

    public static void debug(String format,Object...args) {    
        logger.checkRotate();
        logger.debug(format,args);
    }
    
    public static void error(String format,Object...args) {    
        logger.error(format,args);        
    } 
    
    public static void error(String msg) {    
        logger.error(msg);
    }

    public static void error(Exception ex) {    
        logger.error(ex);
    }        

    public static void error(Exception ex,String format,Object...args) {    
        logger.error(ex,format,args);
    }        
    
    public static void info(String msg) {    
        logger.checkRotate();
        logger.info(msg);
    }    

    public static void info(String format,Object...args) {    
        logger.checkRotate();
        logger.info(format,args);
    }        

    public static void warn(String msg) {    
        logger.checkRotate();
        logger.warn(msg);
    }

    public static void warn(String format,Object...args) {    
        logger.checkRotate();
        logger.warn(format,args);
    }
    
}
