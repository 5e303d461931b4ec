// Stand-in for the outside framework's AdaContainerFrameItem: a runtime view item holding frame views.
package io.dcloud.common.adapter.ui;

import java.util.ArrayList;

public class AdaContainerFrameItem {
	protected final ArrayList<AdaFrameView> mChildArrayList = new ArrayList<AdaFrameView>();

	/** The frame views this item holds, in order (the runtime adds to it). */
	public ArrayList<AdaFrameView> getChilds() {
		return mChildArrayList;
	}
}
