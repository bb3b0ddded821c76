/*
 * Shows one local file chosen for a group, with its icon, name and size. Its upload button starts
 * the upload through the application's FileGroupMgrImpl, returns to the upload view of
 * GroupFileLocalActivity and closes this screen.
 */
package cn.evvomex.activity.homePage.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.view.FileTool;

/**
 * 群文件详情: 显示选中的本地文件, 点"上传"开始上传到群, 然后回到上传列表
 */
public class GroupFileDetailActivity extends BaseActivity {

    private long m_ulGroupID;
    private File m_file;

    @Override
    public int getMainLayout() {
        return R.layout.activity_group_file_detail;
    }

    @Override
    protected void initVariables() {
        setTitle("文件详情");
        // 0 when the groupid extra is missing.
        m_ulGroupID = getIntent().getLongExtra("groupid", 0);
        // The filepath extra must be present; the File is read for its name and length when the
        // views are built.
        m_file = new File(getIntent().getStringExtra("filepath"));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ImageView imageIcon = getViewById(R.id.image_icon);
        imageIcon.setImageResource(FileTool.getFileSmallIcon(this, m_file.getName()));
        ((TextView) getViewById(R.id.text_filename)).setText(m_file.getName());
        ((TextView) getViewById(R.id.text_size)).setText(CMTool.getFileSize(m_file.length()));
        getViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplication()).m_FileGroupMgrImpl.UploadFile(m_ulGroupID, m_file.getPath());
                // 回到本地文件界面的上传页
                Intent intent = new Intent(GroupFileDetailActivity.this, GroupFileLocalActivity.class);
                intent.putExtra("groupid", m_ulGroupID);
                intent.putExtra("type", false);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing GroupFileLocalActivity in
                // the task and removes the screens above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                jumpActivity(intent);
                finish();
            }
        });
    }
}
