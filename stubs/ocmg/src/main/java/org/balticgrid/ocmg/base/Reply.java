// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A MainSM reply. Fragment list 0 holds the status of the request itself, list 1 one fragment per
 * object the request was about.
 */
public class Reply {
	private final List<List<ReplyFragment>> fragments = new ArrayList<List<ReplyFragment>>();

	/**
	 * Builds the reply from the tab-separated fields of a reply line:
	 * {@code id, status, then status, object, result for each fragment}.
	 */
	Reply(String[] fields) {
		List<ReplyFragment> own = new ArrayList<ReplyFragment>();
		own.add(new ReplyFragment(Integer.parseInt(fields[1]), "", ""));
		List<ReplyFragment> objects = new ArrayList<ReplyFragment>();
		for (int i = 2; i + 2 < fields.length; i += 3) {
			objects.add(new ReplyFragment(Integer.parseInt(fields[i]), fields[i + 1], fields[i + 2]));
		}
		fragments.add(own);
		fragments.add(objects);
	}

	public List<List<ReplyFragment>> getFragmentsList() {
		return fragments;
	}
}
