/*
 * Empty dismiss callback for the order screen's discount-mode popup: it holds the activity but
 * does nothing when the popup closes.
 */
package cn.evvomex.activity.homePage.server;

import android.widget.PopupWindow;

class OrderModeDismissListener implements PopupWindow.OnDismissListener {

    final ServerOrderDetailActivity owner;

    OrderModeDismissListener(ServerOrderDetailActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {}
}
