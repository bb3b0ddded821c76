package cn.evvomex.activity.homePage.server;

import android.widget.PopupWindow;

class OrderModeDismissListener implements PopupWindow.OnDismissListener {

    final ServerOrderDetailActivity owner;

    OrderModeDismissListener(ServerOrderDetailActivity o) {
        owner = o;
    }

    @Override
    public void onDismiss() {}
}
