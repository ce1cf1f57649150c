/*
 * Groups the ExtraKey constants this app uses as intent extras, broadcast actions, preference
 * names and fragment arguments, each turned into a string key by Extras.key.
 */
package com.garlavo.android.sportsnet;

import com.garlavo.common.application.extra.ExtraKey;

public final class K {

	public enum SPORT implements ExtraKey {
		GAME, LIVEDESCRIPTION
	}

	public enum LOGIN implements ExtraKey {
		ISLOGIN, ISKICKOUT, USERNAME_TABLE, USERNAME, USERID
	}

	public enum BROADCAST implements ExtraKey {
		ACTION_SCORE_CHANGED, ACTION_ACCOUNT_STATE_CHANGED, ACTION_SCHEDULE_REFRESH
	}

	public enum SINGLE_FRAGMENT implements ExtraKey {
		PAGE, ARGUMENTS
	}

}
