/*
 * Declares a single callback that receives the integer position of a clicked navigation item.
 */
package com.ixdavel.android.e12remote.interfaces;

public interface OnNavigationRecyclerItemClick {
    void onNavigationItemClickListner(int pos);
}
