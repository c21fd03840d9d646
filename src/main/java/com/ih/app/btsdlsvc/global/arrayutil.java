/*
 * Keeps one static list of four-string messages. add_GMESSAGE_ARRAY and del_GMESSAGE_ARRAY both
 * locate entries through indexOf_GMESSAGE_ARRAY, so two messages count as equal only when all four
 * fields match under Objects.equals, where two nulls match each other. Each add or delete that
 * actually changes the list is logged with the second field and the text.
 */
package com.ih.app.btsdlsvc.global;

import com.ih.app.btsdlsvc.usercls.addMessage;
import com.ih.app.btsdlsvc.util.LogDebug;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Process-wide message queue for the screens (kind, door MAC, code, text). Shared without
 * synchronization, like DelListArray.
 */
public class arrayutil {
	public static ArrayList<addMessage> GMESSAGE_ARRAY = new ArrayList<addMessage>();

	/**
	 * Adds the message once: an equal message already queued is not added again.
	 */
	public static void add_GMESSAGE_ARRAY(String division_1, String division_2, String division_3, String context) {
		if (indexOf_GMESSAGE_ARRAY(division_1, division_2, division_3, context) < 0) {
			GMESSAGE_ARRAY.add(new addMessage(division_1, division_2, division_3, context));
			LogDebug.logd("arrayutil", "[add_GMESSAGE_ARRAY] " + division_2 + " : " + context);
		}
	}

	public static void del_GMESSAGE_ARRAY(String division_1, String division_2, String division_3, String context) {
		int index = indexOf_GMESSAGE_ARRAY(division_1, division_2, division_3, context);
		if (index >= 0) {
			// Removes by int index, so only the first matching entry found by the scan is dropped.
			GMESSAGE_ARRAY.remove(index);
			LogDebug.logd("arrayutil", "[del_GMESSAGE_ARRAY] " + division_2 + " : " + context);
		}
	}

	/**
	 * Scans linearly from the front and returns the first matching index, or -1 when none matches,
	 * which is why both callers test the sign.
	 */
	private static int indexOf_GMESSAGE_ARRAY(String division_1, String division_2, String division_3, String context) {
		for (int i = 0; i < GMESSAGE_ARRAY.size(); i++) {
			addMessage msg = GMESSAGE_ARRAY.get(i);
			if (Objects.equals(msg.Division_1, division_1) && Objects.equals(msg.Division_2, division_2)
					&& Objects.equals(msg.Division_3, division_3) && Objects.equals(msg.Context, context)) {
				return i;
			}
		}
		return -1;
	}
}
