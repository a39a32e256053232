// Stand-in for binaryprefs (com.ironz.binaryprefs): receives storage errors.
package com.ironz.binaryprefs.exception;

public interface ExceptionHandler {
    void handle(Exception e);
}
