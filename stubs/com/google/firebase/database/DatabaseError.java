/*
 * Replacement for Firebase's DatabaseError.
 */
package com.google.firebase.database;

/**
 * Lacks Firebase's getMessage and getCode.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
