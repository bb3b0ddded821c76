/*
 * Lists collected providers and keeps the delete selection on the entities themselves. Each row's
 * checkbox reads and writes its entity's m_bSelected, so the selection survives scrolling and can
 * be read straight off the data list, while checkbox visibility is read from the shared ImsShowDel
 * on every bind.
 */
package cn.evvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.ImsShowDel;
import cn.evvomex.model.ServerOrgEntity;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

/**
 * 收藏的服务商: 名称和标志; 删除模式下每行可勾选(m_bSelected)
 */
public class ServerProviderCollectAdapter extends BaseAdapter {

    private final Context m_context;
    private final List<ServerOrgEntity> m_data;
    private final int m_nLayoutId;
    /**
     * A shared flag object; a change to m_bIsVisible reaches a row only when that row is next
     * bound.
     */
    private final ImsShowDel m_showDel;

    /** bCanDelete: 调用处传 true */
    public ServerProviderCollectAdapter(Context context, List<ServerOrgEntity> data, int layoutId,
                                        boolean bCanDelete, ImsShowDel showDel) {
        m_context = context;
        m_data = data;
        m_nLayoutId = layoutId;
        m_showDel = showDel;
    }

    @Override
    public int getCount() {
        return m_data.size();
    }

    @Override
    public Object getItem(int position) {
        return m_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(m_nLayoutId, parent, false);
        }
        final ServerOrgEntity entity = m_data.get(position);
        ((TextView) convertView.findViewById(R.id.text_name)).setText(entity.m_szAgencyName);
        ImageLoaderUtil.defaultImage((ImageView) convertView.findViewById(R.id.image_logo), entity.m_szAgencyImage);
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.check_select);
        check.setVisibility(m_showDel.m_bIsVisible ? View.VISIBLE : View.GONE);
        // setChecked is a programmatic change and the listener reacts only to clicks, so this line
        // writes nothing back to the entity.
        check.setChecked(entity.m_bSelected);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entity is captured on each bind, so a recycled checkbox writes to the row it
                // currently shows.
                entity.m_bSelected = check.isChecked();
            }
        });
        return convertView;
    }
}
