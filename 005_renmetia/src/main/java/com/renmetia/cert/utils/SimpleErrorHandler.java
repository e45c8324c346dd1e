/*
 * Collects every SAX warning, error and fatal error as its message text and also logs it, so a
 * caller can register the handler, parse, and then read getErrors. No callback rethrows, so this
 * handler never stops a parse itself.
 */
package com.renmetia.cert.utils;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class SimpleErrorHandler implements ErrorHandler {
    private static final Logger log = LogManager.getLogger( SimpleErrorHandler.class );

    ArrayList<String> errorList = new ArrayList<>();
    
    @Override
    public void warning(SAXParseException e) {
        errorList.add( e.getMessage());   
        log.warn(e.getMessage());
    }

    @Override
    public void error(SAXParseException e) {
        errorList.add( e.getMessage());
        log.error(e);
    }

    @Override
    public void fatalError(SAXParseException e) {
        errorList.add( e.getMessage());
        log.error(e);
    }
    
    /**
     * Returns the live list itself, so later reports keep appending to what the caller holds.
     */
    public ArrayList<String> getErrors(){
        return errorList;
    }
}
