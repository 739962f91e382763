/*
 * Reports an expand flag with its position, and separately a measured expanded height.
 */
package com.garratro.billet.clientv2.di;

public interface ExpandListener {

    void onExpandChanged(boolean expand, int position);

    void onHeightMeasured(int expandedHeight);



}
