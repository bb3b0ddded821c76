/*
 * Popup for choosing a discount mode on the order screen. When the user picks an entry, SelectType
 * stores the place argument as the activity's discount type, shows it in the mode label, and then
 * hands the choice on to the base popup.
 */
package cn.evvomex.activity.homePage.server;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import cn.evvomex.popupwindow.PopupWindowOrderMode;

class OrderModePopupWindow extends PopupWindowOrderMode {

    final ServerOrderDetailActivity owner;

    OrderModePopupWindow(ServerOrderDetailActivity owner,Activity activity, View parent, float scale,
                         AdapterView.OnItemClickListener listener, String currentType) {
        super(activity, parent, scale, listener, currentType);
        this.owner = owner;
    }

    @Override
    public void SelectType(String szType,String szDepartment,String szPlace,String szProvince,String szCity,String szDistrinct) {
        ServerOrderDetailActivity.setExpertType(owner,szPlace);
        ServerOrderDetailActivity.getModeView(owner).setText(ServerOrderDetailActivity.getExpertType(owner));
        // The no-discount label stays visible, but the stored type becomes an empty string, so
        // after a choice like this PostOrder sends an empty discount type.
        if("无优惠".equals((ServerOrderDetailActivity.getExpertType(owner)))){
            ServerOrderDetailActivity.setExpertType(owner,"");
            ServerOrderDetailActivity.getModeView(owner).setText("无优惠");
        }
        super.SelectType(szType,szDepartment,szPlace,szProvince,szCity,szDistrinct);
    }
}
