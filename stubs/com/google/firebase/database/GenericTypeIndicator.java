/* Stand-in for com.google.firebase.database.GenericTypeIndicator (see FirebaseDatabase). */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
