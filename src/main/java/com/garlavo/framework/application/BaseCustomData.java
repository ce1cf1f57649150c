/*
 * Base for application-wide custom data, checked at construction to be storable in a Bundle: a
 * Parcelable subclass passes, a Serializable-only one passes with a warning, and any other throws
 * IllegalStateException.
 */
package com.garlavo.framework.application;

import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class BaseCustomData {

    public BaseCustomData() {
        checkInstance();
    }

    /**
     * Returns the instance BaseApplication holds, or null before notifyCustomDataCreated or when
     * that was given null.
     */
    protected static BaseCustomData getCurrentInstance() {
        return BaseApplication.getCustomData();
    }

    final boolean isSerializable() {
        return (this instanceof Serializable);
    }

    final boolean isParcelable() {
        return (this instanceof Parcelable);
    }

    private void checkInstance() {
        if (!isParcelable()) {
            if (isSerializable()) {
                android.util.Log.w(BaseCustomData.class.getSimpleName(), "Implement Parcelable interface to improve efficiency.");
            } else {
                throw new IllegalStateException(this.getClass().getName() + " must implement Parcelable or Serializable interface.");
            }
        }
    }
}
