/*
 * Adapts ServerOrgZizhiEntity items to image cells of a grid, either for a whole list or for one
 * page of a paged list. The paged constructor copies from the page start to the end of the list,
 * and getCount trims that to the page size, so getView only reaches the page's own items.
 */
package cn.evvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evvomex.R;
import cn.evvomex.model.ServerOrgZizhiEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerGridviewItemAdapter extends BaseAdapter {

    private Context m_context;
    private List<ServerOrgZizhiEntity> m_listInfo;
    private int index;
    private int pageItemCount;
    private int totalSize;

    public ViewPagerGridviewItemAdapter(Context context, List<?> list) {
        m_context = context;
        // This is an unchecked cast, so every element must be a ServerOrgZizhiEntity;
        // pageItemCount stays 0, so getCount shows the whole list.
        this.m_listInfo = (List<ServerOrgZizhiEntity>) list;
    }

    public ViewPagerGridviewItemAdapter(Context context, List<?> list, int index, int pageItemCount) {
        m_context = context;
        this.index = index;
        this.pageItemCount = pageItemCount;

        m_listInfo = new ArrayList<>();
        totalSize = list.size();
        // Example: with 10 items and 4 per page, page 2 starts at 8 and copies 2 items; page 0
        // copies all 10 but shows 4.
        int list_index = index * pageItemCount;
        for (int i = list_index; i < list.size(); i++) {
            m_listInfo.add((ServerOrgZizhiEntity) list.get(i));
        }
    }

    @Override
    public int getCount() {
        // not paged: show the whole list
        if (pageItemCount == 0) {
            return m_listInfo.size();
        }
        // Integer division finds the last page: 10/4 is 2, so page 2 shows 10-8=2 items while
        // pages 0 and 1 show 4; with 8 items page 2 shows 0.
        int size = totalSize / pageItemCount;
        if (index == size) {
            return totalSize - pageItemCount * index;
        } else {
            return pageItemCount;
        }
    }

    @Override
    public Object getItem(int position) {
        return m_listInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and only the image and its size are set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.listitem_server_org_gridview_item, null);
        }

        ServerOrgZizhiEntity result = m_listInfo.get(position);
        ImageView m_image = ViewHolder.get(convertView, R.id.image);


        CMTool.setHeightRelativeLayout(m_context, m_image, 100, 75, 3, 40);
        ImageLoaderUtil.defaultImage(m_image, result.m_szImage);



        return convertView;
    }
}
