/*
 * Wraps a Logback logger that writes to one file through a file appender it builds itself and
 * names "FT". It adds level switching, printf-style formatting and size-based rotation. The logger
 * is looked up by the file path string and keeps that name after SetFilename changes the file.
 * SetFilename and rotateLog find the appender by its fixed name. The formatting methods check the
 * level before building the message, so a disabled level costs no formatting.
 */
package org.norlenix.core.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.FileAppender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Formatter;

import org.norlenix.core.model.Status;
import org.slf4j.LoggerFactory;

public class MyLog {

    /**
     * Logback returns the same logger for the same name, so two MyLog objects on one path share a
     * logger and each attaches its own appender.
     */
    private final ch.qos.logback.classic.Logger logger;
    private String filename;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; checkRotate rotates only when the file is strictly
     * larger.
     */
    static final long MAX_LOG_FILE_SIZE = 5 * 1024 * 1024; // (in bytes) 5 MB    

    public MyLog() {
        filename = Status.getInstance().home+"log/Norlenix.log";                
        logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(filename);
        setupLogger();
    }

    public MyLog(String fname) {
        filename = fname;
        logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(filename);
        setupLogger();
    }        
    
    private void setupLogger() {          
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // create a FileAppender programmatically
        FileAppender fileAppender = new FileAppender();
        fileAppender.setContext(context);
        fileAppender.setName("FT");
        // set the file name
        fileAppender.setFile(filename);
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // Each line shows day-month-year|time, the level in brackets, then the message.
        encoder.setPattern("%date{dd-MM-yy|HH:mm:ss}[%level] - %msg%n");
        encoder.start();
        fileAppender.setEncoder(encoder);
        // The encoder and the appender are started before attaching, because Logback drops events
        // sent to an appender that has not started.
        fileAppender.start();
        logger.addAppender(fileAppender);
    }                

    public void SetFilename(String name)    
    {
        filename = name;
        // The old appender is stopped, closing its file, before a new one with the same name is
        // attached for the new path.
        logger.getAppender("FT").stop();
        logger.detachAppender("FT");
        setupLogger();
    }
    
    public synchronized void checkRotate() {
        File logfile = new File(filename);
        // File.length() is 0 for a missing file, so a deleted log never triggers rotation.
        if (logfile.length() > MAX_LOG_FILE_SIZE) {
            rotateLog();
        }
    }

    public synchronized void rotateLog() {
        try {
            FileAppender fileAppender = (FileAppender)logger.getAppender("FT");
            File tempFile = File.createTempFile("renaming-appender", ".log");
            tempFile.deleteOnExit();
            // Points the appender at a temporary file so the log file is closed while it is
            // renamed. Anything logged in this window goes to that temporary file, which is
            // deleted at JVM exit.
            fileAppender.openFile(tempFile.getAbsolutePath());
            File logfile = new File(filename);

            // Replaces the last three characters, so "Norlenix.log" becomes "Norlenix.old.log";
            // any path loses its last three characters this way.
            String oldfile=filename.substring(0,filename.length()-3)+"old.log";
            System.out.println("<Debug> Rotating file: "+oldfile);
            File old = new File(oldfile);
            // The existing backup is removed first, so only one older generation is kept.
            if (old.exists()) {
                old.delete();
            }            
            // If the rename fails, the same path is reopened below and keeps growing, and a later
            // check tries again.
            if (!logfile.renameTo(old)) {
                System.out.println("<Debug> Unable to rename " + filename + " to " + oldfile);
            } 
            // After a successful rename, reopening the original path starts a new empty file.
            fileAppender.openFile(filename);
        } catch (IOException ex) {
            System.out.println("<Debug> Exception: "+ex.getMessage());
        }
    }

    public void disable() {
        logger.setLevel(Level.OFF);
    }
    
    public void enable() {
        // ALL lets every level through, debug included.
        logger.setLevel(Level.ALL);
    }
    
    public void nodebug() {
        logger.setLevel(Level.WARN);
    }

    public void debug(String msg) {
        if (!logger.isDebugEnabled())return;
        if (msg == null) return;
        logger.debug(msg);        
    }    

    public void debug(String format,Object...args) {
        if (!logger.isDebugEnabled())return;
        // Uses java.util.Formatter, so format strings take %s-style specifiers, not {}
        // placeholders; a specifier without an argument throws.
        String msg=new Formatter().format(format,args).toString();        
        logger.debug(msg);
    }

    public void error(String format,Object...args) {
        if (!logger.isErrorEnabled())return;
        String msg=new Formatter().format(format,args).toString();        
        logger.error(msg);
    }
    
    public void error(String msg) {
        if (!logger.isErrorEnabled())return;        
        logger.error(msg);
    }
    
    /**
     * Logs the message, which may be null, then the stack trace as a second error entry.
     */
    public void error(Exception ex) {
        if (!logger.isErrorEnabled())return;        
        logger.error(ex.getMessage());
        Logstack(ex);        
    }    
    
    public void error(Exception ex,String format,Object...args) {
        if (!logger.isErrorEnabled())return;        
        // The exception message comes first, then a new line starting with an arrow and the
        // formatted context.
        String msg=ex.getMessage()+"\n -->"+new Formatter().format(format,args).toString();
        logger.error(msg);        
        Logstack(ex);
    }    
    
    /**
     * Prints the trace into memory and logs it as one multi-line error entry; the level check is
     * left to the logger's error call.
     */
    public void Logstack(Exception ex) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            ex.printStackTrace(ps);
            logger.error(baos.toString());        
        
        } catch (Exception ex1) {
            System.err.println(ex1.getMessage());
        }
    }    

    public void info(String msg) {
        if (!logger.isInfoEnabled())return;        
        logger.info(msg);        
    }

    public void info(String format,Object...args) {
        if (!logger.isInfoEnabled())return;        
        String msg=new Formatter().format(format,args).toString();
        logger.info(msg);
    }

    public void warn(String msg) {
        if (!logger.isWarnEnabled())return;
        logger.warn(msg);        
    }        

    public void warn(String format,Object...args) {
        if (!logger.isWarnEnabled())return;
        String msg=new Formatter().format(format,args).toString();
        logger.warn(msg);        
    }        
    
}
