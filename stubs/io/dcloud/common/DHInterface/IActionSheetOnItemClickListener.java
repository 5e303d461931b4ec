// Stand-in for the web-app runtime's action sheet listener: index of the item clicked, -1 for cancel.
package io.dcloud.common.DHInterface;

public interface IActionSheetOnItemClickListener {
	void onItemClick(int index);
}
