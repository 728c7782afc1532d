/* Stand-in for com.google.firebase.database.DatabaseError (see FirebaseDatabase). */
package com.google.firebase.database;

/**
 * Keeps only the cause, with no error code, unlike Firebase's getCode.
 */
public class DatabaseError {

    private final Throwable cause;

    private DatabaseError(Throwable cause) {
        this.cause = cause;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e);
    }

    public String getMessage() {
        return cause.getMessage();
    }

    @Override
    public String toString() {
        return "DatabaseError: " + cause;
    }
}
