package com.taldelin.cookn.core.exception;

/**
 * Identifiers representing core exceptions.
 * The purpose of an exception id is to reference a core exception in a 
 * typesafe manner.
 *  
 * The cookn core exception leverages the spring 'MessageSource' framework
 * for resolving error message.
 *  
 * The enumeration defines a set of exception id's.  A property key
 * for retrieving a core error is supplied and a consistent default
 * simple message is provided.
 * 
 */
public enum ErrorId {
    
    /** The spring context file is missing. */
    CONTEXT_MISSING(
            "core.service.factoryConfiguration.missingSpringContextFile", 
            "The service factory requires a valid Spring context configuration file."),
    
    /** 
     * Defined bean does not exist in the specified application context.  
     */
    CONTEXT_BEAN_NOT_DEFINED(
            "core.service.factoryConfiguration.incorrectSpringContextFile", 
            "The requested service component ('{0}') cannot be provided because it "+
            "has not been defined in the Spring application context configuration file.", 
            // simple message                
            "The requested service component is not defined in the application context."),
    
    /** The services factory has not been properly initialized. */
    CONTEXT_FACTORY_NOT_INITIALIZED(
            "core.service.factoryConfiguration.factoryNotInitialized", 
            "The services factory must be properly initialized before it can be used.");

    /** The property key used to obtain the error message of a core exception */
    private String errorKey;
    
    /** A fully formed message as it should be constructed when retrieved from a properties file */
    private String defaultMessage;
    
    /** A simple default message used for internal exception purposes */
    private String simpleDefaultMessage;
    
    /**
     * Constructor assigning values to the enumeration members.
     * @param errorKey          error key to assignment
     */
    private ErrorId(String errorKey) {
        // Leaves both messages null, so exceptions built from such an id carry no fallback text.
        this.errorKey = errorKey;
    }
    
    /**
     * Constructor assigning values to the enumeration members.
     * @param errorId           error id to assignment
     * @param defaultMessage    formatted default error message
     */
    private ErrorId(
            String errorId,
            String defaultMessage) {
        
        this.errorKey = errorId;
        this.defaultMessage = defaultMessage;
        
        // Initialize the simple message (just in case we do not 
        // really have a need for it).
        this.simpleDefaultMessage = defaultMessage;
    }
    
    /**
     * Constructor assigning values to the enumeration members.  This 
     * constructor allows the identification of a simple message used
     * to provide more generalized internal infomation about the 
     * exception state.
     * @param errorId               error id to assignment
     * @param defaultMessage        formatted default error message
     * @param simpleDefaultMessage  simple default error message
     */
    private ErrorId(
            String errorId,
            String defaultMessage,
            String simpleDefaultMessage) {
        
        this.errorKey = errorId;
        this.defaultMessage = defaultMessage;
        // The default message may hold placeholders such as '{0}' that the exception's parameters
        // fill in; the simple message has none.
        this.simpleDefaultMessage = simpleDefaultMessage;
    }
    
    /**
     * Return a standard text description representing the exception state.
     * @return the internal applications identifier
     */
    @Override
    public String toString() {
        // Returns the key rather than the constant name, so string concatenation and logging show
        // the message-source key.
        return this.errorKey;
    }    

    /**
     * @return the defaultMessage
     */
    public String getDefaultMessage() {
        return defaultMessage;
    }
    
    /**
     * @return the simpleDefaultMessage
     */
    public String getSimpleDefaultMessage() {
        return simpleDefaultMessage;
    }    
    
    /**
     * @return the internal applications identifier
     */
    public String getErrorKey() {
        return this.errorKey;
    }
}
