package com.taldelin.cookn.core.exception;

/**
 * Exception class for reporting core system exceptions.
 * System exceptions are those that constitute serious errors related to the
 * core cookn system.
 * This exception is typically used to wrap more foundational exceptions
 * or errors.
 */
public class CoreException extends CooknException {

    /** serialization id */
    private static final long serialVersionUID = -1038715410572385550L;
    
    /**
     * Constructor used for care errors that are not accompanied by a 
     * prior stack trace.
     * 
     * @param errorId the error identifier characterizing the core error
     */
    public CoreException(ErrorId errorId) {
        
        // The default message becomes the base text and also the fallback when the key is not
        // found; no parameters are set.
        super(errorId.getDefaultMessage());

        setErrorKey(errorId.getErrorKey());
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used for wrapping prior exceptions with core cookn 
     * exceptions.
     * The cause parameter identifies a Throwable that led to a general
     * cookn  exception being thrown.
     * A cookn error key is provided to reference an internal 
     * description of the error state.  The default description 
     * is retrieved from the key's enumeration instance.
     * 
     * @param errorId   the error identifier characterizing the core error
     * @param cause     prior exception that resulted in this core exception being thrown
     */
    public CoreException(ErrorId errorId, Throwable cause) {
        
        // Severity is forced to CRITICAL after construction, overriding the INFO default.
        super(errorId.getErrorKey(), errorId.getDefaultMessage(), cause);
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used for wrapping prior exceptions with core cookn
     * exceptions.
     * The cause parameter identifies a Throwable that led to a general
     * cookn exception being thrown.
     * A cookn error key is provided to reference an internal 
     * description of the error state.
     * 
     * @param errorKey          a property key used to retrieve error messages for the exception
     * @param simpleDefaultMessage  the internal 'simple' default message
     * @param cause             prior exception that resulted in this core exception being thrown
     */
    public CoreException(String errorKey, String simpleDefaultMessage, Throwable cause) {
        
        super(errorKey, simpleDefaultMessage, cause);
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used to create Cookn exception instances when there
     * are no errors loggable as a cause for the exception.
     * The errorKey defines the property key used to
     * retrieve descriptions of the exceptions state.  
     * 
     * @param errorKey the property key used to get error messages for the
     *                 error condition
     * @param parameters optional set of string based parameters
     */
    public CoreException(String errorKey, String... parameters) {

        // This overload binds for a String key with any number of strings, so a lone string goes
        // to CoreException(String) instead, and there it is the message, not a key.
        super(errorKey, parameters);
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used to create Cookn exception instances when there
     * are no errors loggable as a cause for the exception.
     * The errorId defines the static error identifier declared statically
     * within the enumeration type ErrorId.  
     * 
     * @param errorId the error identifier characterizing the core error
     * @param parameters optional set of string based parameters
     */
    public CoreException(ErrorId errorId, String... parameters) {

        // Parameters are stored so placeholders such as '{0}' in the default message can be filled
        // when getMessage formats it.
        super(errorId.getDefaultMessage());
        setErrorKey(errorId.getErrorKey());
        setParameters(parameters);
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used to create Cookn exception instances when there
     * are no errors loggable as a cause for the exception.
     * The errorKey defines the property key used to
     * retrieve descriptions of the exceptions state.  
     * 
     * @param errorKey the property key used to get error messages for the
     *        error condition
     *
     */
    public CoreException(String errorKey) {

        // The argument is passed as the plain message; no error key is set, so getMessage never
        // consults the message source here.
        super(errorKey);
        setSeverity(Severity.CRITICAL);
    }
    
    /**
     * Constructor used for wrapping prior exceptions with core cookn
     * exceptions. This form of the constructor allows the assignment
     * of a specific exception severity.
     * The cause parameter identifies a Throwable type that led to a general
     * cookn exception being thrown.
     * A cookn error key is provided to reference an internal 
     * description of the error state.
     * 
     * @param errorKey          a property key used to retrieve error messages for the exception
     * @param simpleDefaultMessage  the internal 'simple' default message
     * @param cause             prior exception that resulted in this core exception being thrown
     * @param severity          the exception severity
     * @param parameters        optional set of string based parameters
     */
    public CoreException(
            String              errorKey, 
            String              simpleDefaultMessage, 
            Throwable           cause, 
            Severity            severity,
            String...           parameters) {
        
        // Unlike the other constructors, the caller chooses the severity, so it is not always
        // CRITICAL.
        super(errorKey, simpleDefaultMessage, cause, parameters);
        setSeverity(severity);
    }
    
    /**
     * Same as the errorKey form with an ErrorId: key and default message come from the enum and
     * the caller sets severity.
     */
    public CoreException(
            ErrorId             errorId,
            Throwable           cause,
            Severity            severity,
            String...           parameters) {
        // Parameters are set after super because the three-argument parent constructor does not
        // take them.
        super(errorId.getErrorKey(), errorId.getDefaultMessage(), cause);
        setParameters(parameters);
        setSeverity(severity);
    }

}
