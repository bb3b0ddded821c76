/*
 * Grid screen for picking local images. It initialises the shared helper, shows every image with a
 * checkbox reflecting whether it is in the helper's checked list, toggles membership on tap and
 * keeps the count on the right-hand title button. The done button sets the helper's result flag
 * and closes; the selection stays in the helper for the caller to read.
 */
package cn.evvomex.view.localalbum.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.localalbum.common.LocalImageHelper;

/**
 * 本机相册: 选图片, "完成"后选中的图片留在 LocalImageHelper 里
 */
public class LocalAlbum extends BaseActivity {

    private LocalImageHelper m_helper;
    private List<LocalImageHelper.LocalFile> m_listFile;
    private BaseAdapter m_adapter;

    @Override
    public int getMainLayout() {
        return R.layout.local_album;
    }

    @Override
    protected void initVariables() {
        setTitle("相册");
        m_helper = LocalImageHelper.getInstance();
        // init re-queries the media store each time the screen opens, and m_listFile is the
        // helper's own list, not a copy.
        LocalImageHelper.init(this);
        m_listFile = m_helper.getFolder();
    }

    @Override
    protected void initViews(android.os.Bundle savedInstanceState) {
        setShowRight1(true);
        ShowCheckedCount();
        GridView gridView = getViewById(R.id.grid_local_album);
        m_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return m_listFile.size();
            }

            @Override
            public Object getItem(int position) {
                return m_listFile.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.local_album_item, parent, false);
                }
                // Rows are recycled, so both the image and the checkbox state are set on every
                // bind, not only when a row is inflated.
                LocalImageHelper.LocalFile file = m_listFile.get(position);
                ImageLoaderUtil.defaultImage((ImageView) convertView.findViewById(R.id.image_local), "file://" + file.getPath());
                ((CheckBox) convertView.findViewById(R.id.check_local)).setChecked(m_helper.getCheckedItems().contains(file));
                return convertView;
            }
        };
        gridView.setAdapter(m_adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalImageHelper.LocalFile file = m_listFile.get(position);
                // remove returns false when the file was not checked, so one tap adds it and the
                // next removes it; matching is by reference since LocalFile defines no equals.
                if (!m_helper.getCheckedItems().remove(file)) {
                    m_helper.getCheckedItems().add(file);
                }
                // The stored count mirrors the checked list so the button text can read it.
                m_helper.setCurrentSize(m_helper.getCheckedItems().size());
                ShowCheckedCount();
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    private void ShowCheckedCount() {
        setTvRight1("完成(" + m_helper.getCurrentSize() + ")");
    }

    /** 完成 */
    @Override
    public void action_Right1(View view) {
        // The flag is set before finishing so the screen that opened the album can tell a
        // confirmed selection from a back press.
        m_helper.setResultOk(true);
        finish();
    }
}
