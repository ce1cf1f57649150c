/*
 * Reads the login answer's token, names and subscription flag from its data map. It moves between
 * components as a Parcelable by serializing the whole answer.
 */
package com.garlavo.android.account.projects.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.garlavo.android.account.common.bean.AccountResponse;
import com.garlavo.common.util.ParseUtil;

public class LoginResult extends AccountResult implements Parcelable {

    public LoginResult(AccountResponse response) {
        super(response);
    }

    public String getToken() {
        return getData("token");
    }

    public String getUserName() {
        return getData("username");
    }

    public String getGivenName() {
        return getData("givenName");
    }

    /**
     * ParseUtil.parseBoolean turns the hasSubscription text into a flag. When the entry or the
     * whole answer is missing, it is passed null.
     */
    public boolean isHasSubscription() {
        return ParseUtil.parseBoolean(getData("hasSubscription"));
    }

    public AccountResponse getAccountResponse() {
        return mResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the answer is written, and createFromParcel rebuilds the result from it, so a null
        // answer comes back as null.
        dest.writeSerializable(mResponse);
    }

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel source) {
            return new LoginResult((AccountResponse) source.readSerializable());
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
