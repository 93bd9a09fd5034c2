/* Stand-in for the pull-to-refresh library (not served by any registry): the labels of a loading layout. */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
}
