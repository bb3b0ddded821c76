/*
 * Binds ServerOrgEntity items to rows of the given layout: a logo loaded through ImageLoaderUtil,
 * plus the agency name and introduction.
 */
package cn.evvomex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.ServerOrgEntity;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

/**
 * 首页服务机构行: 图标、名称和简介
 */
public class ServerOrgInMainpageAdapter extends BaseAdapter {

    private Activity m_activity;
    private List<ServerOrgEntity> m_list;
    /**
     * The layout must contain image_logo, text_name and text_intro.
     */
    private int m_nLayout;

    /** bMainPage、listener: 首页传 true 和 null */
    public ServerOrgInMainpageAdapter(Activity activity, List<ServerOrgEntity> list, int nLayout, boolean bMainPage,
                                      View.OnClickListener listener) {
        m_activity = activity;
        m_list = list;
        m_nLayout = nLayout;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not agency ids, so a click handler has to fetch the entity with
        // getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows keep their inflated children; all three are rebound on each call.
        if (convertView == null) {
            convertView = m_activity.getLayoutInflater().inflate(m_nLayout, parent, false);
        }
        ServerOrgEntity entity = m_list.get(position);
        ImageView imageLogo = ViewHolder.get(convertView, R.id.image_logo);
        TextView textName = ViewHolder.get(convertView, R.id.text_name);
        TextView textIntro = ViewHolder.get(convertView, R.id.text_intro);
        // The logo is handed to ImageLoaderUtil.defaultImage with the agency image address; how a
        // missing image looks depends on that helper.
        ImageLoaderUtil.defaultImage(imageLogo, entity.m_szAgencyImage);
        textName.setText(entity.m_szAgencyName);
        textIntro.setText(entity.m_szIntroduce);
        return convertView;
    }
}
