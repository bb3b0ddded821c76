/*
 * Feeds a grid of venue entities to an AdapterView: each cell is inflated from the layout id given
 * to the constructor, reused when the view hands one back, and filled with the entity's name and
 * image. The list is held by reference, so changes the caller makes to it appear only after the
 * caller notifies the adapter.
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
import cn.evvomex.model.EntrepreneurAreaListEntity;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

/**
 * 创业场地格子: 图片和名称
 */
public class SpaceGridAdapter extends BaseAdapter {

    private Activity m_activity;
    private List<EntrepreneurAreaListEntity> m_list;
    /**
     * Layout resource inflated for every new cell; getView looks up text_name and image_space
     * inside it.
     */
    private int m_nLayout;

    /** bCollect: 调用处传 false */
    public SpaceGridAdapter(Activity activity, List<EntrepreneurAreaListEntity> list, int nLayout, boolean bCollect) {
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
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent but not attached, so the grid's layout params apply
            // while the AdapterView adds the cell itself.
            convertView = m_activity.getLayoutInflater().inflate(m_nLayout, parent, false);
        }
        EntrepreneurAreaListEntity entity = m_list.get(position);
        TextView textName = ViewHolder.get(convertView, R.id.text_name);
        ImageView imageSpace = ViewHolder.get(convertView, R.id.image_space);
        textName.setText(entity.m_szName);
        ImageLoaderUtil.defaultImage(imageSpace, entity.m_szImage);
        return convertView;
    }
}
