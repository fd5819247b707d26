package com.taldelin.cookn.core.exception;

import com.taldelin.cookn.core.Cookn;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Base class for custom exceptions.
 * The class supports the definition of an error key to
 * reference exception state information.
 * It also allows a severity to be associated with the exception.
 * 
 */
public abstract class CooknException extends RuntimeException {

    /** Serialization id */
    private static final long serialVersionUID = 8156183167601808826L;

    /**
     * Enumerated type for exception severity
     */
    public enum Severity {
        /**
         * Ordered from least to most serious; CoreException uses CRITICAL unless a severity is
         * passed in.
         */
        INFO, WARNING, SEVERE, CRITICAL
    }
    
    /** The severity level of an exception being thrown. */
    private Severity severity = Severity.INFO;
    
    /** Identifier for extracting message from the message source. */
    private String errorKey;
    
    /** Arguments to be added to the message retrieved from the message source. */
    private Object[] parameters;   
    
    /** Simple default message */
    private String simpleDefaultMessage;
        
    public CooknException() {
        super();
    }

    public CooknException(String string) {
        super(string);
    }

    public CooknException(Throwable throwable) {
        super(throwable);
    }

    public CooknException(String string, Throwable throwable) {
        super(string, throwable);
    }
    
    /**
     * Leaves the message null, so getMessage relies on the message source for text; formatting
     * is skipped for a null message.
     */
    public CooknException(String errorKey, String[] parameters) {
        
        super();
        this.errorKey   = errorKey;
        this.parameters = parameters;
    }        
    
    public  CooknException(String errorKey, String message, Throwable throwable) {
        
        super(message, throwable);
        this.errorKey = errorKey;
    }
    
    /**
     * The varargs form always sets parameters, as an empty array when none are passed, which still
     * takes the formatting branch.
     */
    public CooknException(String errorKey, String message, Throwable throwable, String... parameters) {
        
        super(message, throwable);
        
        this.errorKey   = errorKey;
        this.parameters = parameters;
    }

    /**
     * @return the severity
     */
    public Severity getSeverity() {
        return severity;
    }

    /**
     * @param severity the severity to set
     */
    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    /**
     * @return the errorKey
     */
    public String getErrorKey() {
        return errorKey;
    }

    /**
     * @param errorKey the errorKey to set
     */
    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    /**
     * @return the parameters
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    } 
    
    /**
     * Override.
     * Add basic error message resolution, using the MessageSource bean
     * get exception error keys.
     * 
     * {@inheritDoc}
     * 
     * @return internal module exception message
     */
    @Override
    public String getMessage() {

        // Starts from the plain message given to the constructor; it may be null when only a key
        // and parameters were supplied.
        String msg = super.getMessage();
        
        try {
            
            // resolve message
            if (this.errorKey != null) {
                
                // Locale and message source come from the static Cookn accessors on every call, so
                // the text follows whatever locale is current when the message is read.
                Locale        locale = Cookn.getLocale();
                MessageSource msgSrc = Cookn.getMessageSource();

                if (this.parameters != null) {
                    
                    // build an internal debugging message
                    if (msg != null) {
                        msg = MessageFormat.format(msg, this.parameters);
                    }
                    
                    // The formatted text is the fallback, so a key missing from the message source
                    // still yields the parameters filled in.
                    msg = msgSrc.getMessage(this.errorKey, this.parameters, msg, locale);
                }
                else {
                    
                    // With no parameters the raw message is the fallback as is; any braces in it
                    // stay unformatted.
                    msg = msgSrc.getMessage(this.errorKey, null, msg, locale);
                }
            }
            else {
                
                // NOTE: If we were unable to map the key, we may not be able to format the message.
                if (this.parameters != null) {
                    
                    // With no key the only work left is placing the parameters into the plain
                    // message.
                    msg = MessageFormat.format(msg, this.parameters);
                }
            }
        }
        catch (Exception e) {
            
            // NOTE: This is an issue in that we could have lost the foundational error description.
            try {
                
                // NOTE: If we were unable to map the key, we may not be able to format the message.
                if (this.parameters != null) {
                    
                    // Reached when lookup or the first format throws; formatting is tried again on
                    // the original message so the parameters still show.
                    msg = MessageFormat.format(msg, this.parameters);
                }
            }
            catch (Exception e1) {
                
                // Formatting failed as well; fall back to the unformatted message.
            }
        }
        
        // Never throws: any failure leaves the last value msg held, possibly the raw message or
        // null.
        return msg;
    }
}
