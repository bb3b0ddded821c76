/*
 * A two-page screen: one page browses external storage so a file can be picked for group upload,
 * the other lists the group's upload sessions live. Tapping a folder re-lists it through
 * UpdateFileList, tapping a file opens GroupFileDetailActivity with its path and the group id, and
 * back walks up until the storage root. While the screen is resumed, an AsyncTask recomputes each
 * session's speed every second and redraws the upload list. Cancelling an upload goes through the
 * stored cancel file name, which a row sets before one of the two cancel dialogs opens.
 */
package cn.evvomex.activity.homePage.cloud;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.view.FileTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 群文件的本地文件界面
 */
public class GroupFileLocalActivity extends BaseActivity {

    private ViewPager m_ViewPager;
    private Button m_btnLocal;
    private Button m_btnUploading;

    private View m_viewLocal;
    private View m_viewUploading;
    /**
     * Holds the two pages in fixed order, the local browser at 0 and uploads at 1; the buttons,
     * onPageSelected, onNewIntent and onKeyDown all rely on these indexes.
     */
    private ArrayList<View> m_arrayViews;
    private PagerAdapter m_pagerAdapter;

    private ListView m_listLocal;
    private ListView m_listUpload;
    private MyFileAdapter m_adapterLocal;
    private FileUploadAdapter m_adapterUpload;

    /**
     * Upper bound for browsing: paths are compared with this string to decide whether a parent row
     * is added and whether back goes up a folder or closes the screen.
     */
    private String m_szRoot = Environment.getExternalStorageDirectory().getPath();
    private TextView m_textCurrentPath;
    /**
     * Backing list of MyFileAdapter, rebuilt in place by UpdateFileList; when the current folder
     * is not the root, index 0 holds its parent.
     */
    private List<File> m_listFile;
    private File m_fileCurrentPath;

    private MyFileComparator m_comparator = new MyFileComparator();
    private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    private MyApplication m_app;
    /**
     * Session list obtained from the application's file-group manager; the upload adapter, the
     * speed task and both cancel listeners all read or change this one field.
     */
    List<GroupFileUploadSession> m_listUploadSession;

    /**
     * Handoff between an upload row and the cancel dialogs: it is set when the row is tapped or
     * long-pressed and read when the dialog choice is made.
     */
    private String m_szCancelFileName = "";

    /**
     * Loop condition for UpdateUITask: set in onResume and cleared in onPause, which ends the loop
     * after its current sleep.
     */
    private boolean m_bUpdateUI;
    private UpdateUITask m_task;
    /**
     * Currently selected page, kept up to date by onPageSelected; back navigates folders only
     * while this is 0.
     */
    private int index = 0;
    /**
     * Group id read from the groupid extra, 0 when absent; it is passed to each session Pause,
     * Resume and Cancel call and to the detail screen.
     */
    long m_ulGroupID;

    // Accessors used by the upload-cancel dialog listeners
    String getCancelFileName() {
        return m_szCancelFileName;
    }

    void setCancelFileName(String name) {
        m_szCancelFileName = name;
    }

    FileUploadAdapter getUploadAdapter() {
        return m_adapterUpload;
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("文件上传");

        m_app = (MyApplication) getApplication();
        // The manager is initialised before its session list is fetched, and the upload adapter
        // created below reads that list.
        m_app.m_FileGroupMgrImpl.InitAppData();
        m_listUploadSession = m_app.m_FileGroupMgrImpl.GetFileUploadSessionList();

        // m_fileCurrentPath is still null at this point, so this call only creates the empty
        // m_listFile; the real listing happens once the root is set below.
        UpdateFileList(m_fileCurrentPath);

        m_ViewPager = (ViewPager) findViewById(R.id.first_welcome_viewpager);
        m_btnLocal = (Button) findViewById(R.id.btn_done);
        m_btnUploading = (Button) findViewById(R.id.btn_undone);
        m_ulGroupID = getIntent().getLongExtra("groupid", 0);

        m_btnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_ViewPager.setCurrentItem(0, true);
            }
        });
        m_btnUploading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_ViewPager.setCurrentItem(1, true);
            }
        });

        m_viewLocal = LayoutInflater.from(this).inflate(R.layout.view_file_local, null);
        // The uploading page reuses the view_download layout.
        m_viewUploading = LayoutInflater.from(this).inflate(R.layout.view_download, null);
        m_listLocal = (ListView) m_viewLocal.findViewById(R.id.list_file);
        m_listUpload = (ListView) m_viewUploading.findViewById(R.id.list_download);

        m_adapterLocal = new MyFileAdapter();
        m_listLocal.setAdapter(m_adapterLocal);

        m_adapterUpload = new FileUploadAdapter();
        m_listUpload.setAdapter(m_adapterUpload);

        m_textCurrentPath = (TextView) m_viewLocal.findViewById(R.id.text_path);
        // Browsing starts at the storage root, and the path label mirrors m_fileCurrentPath after
        // every move.
        m_fileCurrentPath = new File(m_szRoot);
        m_textCurrentPath.setText(m_fileCurrentPath.getPath());

        UpdateFileList(m_fileCurrentPath);

        m_listLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position 0 may be the parent folder inserted by UpdateFileList; being a
                // directory, it takes the first branch, so tapping it goes up one level.
                File file = (File) m_adapterLocal.getItem(position);
                if (file.isDirectory()) {
                    m_fileCurrentPath = file;
                    UpdateFileList(m_fileCurrentPath);
                    m_adapterLocal.notifyDataSetChanged();
                    m_textCurrentPath.setText(m_fileCurrentPath.getPath());
                } else {
                    // Plain files open the detail screen in local mode, carrying the absolute path
                    // and the group id.
                    Intent intent = new Intent(GroupFileLocalActivity.this,GroupFileDetailActivity.class);
                    intent.putExtra("type","local");
                    intent.putExtra("groupid",m_ulGroupID);
                    intent.putExtra("filepath",file.getAbsolutePath());
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                }
            }
        });

        m_arrayViews = new ArrayList<View>();
        m_arrayViews.add(m_viewLocal);
        m_arrayViews.add(m_viewUploading);

        // Both page views are built once and only attached or detached here; instantiateItem
        // returns the view itself, so isViewFromObject compares by identity.
        m_pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return m_arrayViews.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(m_arrayViews.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(m_arrayViews.get(position));
                return m_arrayViews.get(position);
            }
        };

        m_ViewPager.setAdapter(m_pagerAdapter);
        m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The selected page's button gets the bg_related background and red text, while
                // the other button gets a cleared background and tvc3 text.
                index = position;
                if (position == 0) {
                    m_btnLocal.setBackgroundResource(R.drawable.bg_related);
                    m_btnUploading.setBackgroundColor(0);
                    m_btnLocal.setTextColor(getResources().getColor(R.color.red));
                    m_btnUploading.setTextColor(getResources().getColor(R.color.tvc3));
                } else if (position == 1){
                    m_btnUploading.setBackgroundResource(R.drawable.bg_related);
                    m_btnLocal.setBackgroundColor(0);
                    m_btnUploading.setTextColor(getResources().getColor(R.color.red));
                    m_btnLocal.setTextColor(getResources().getColor(R.color.tvc3));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public int getMainLayout() {
        return R.layout.activity_file_local;
    }

    @Override
    protected void loadData() {
        updateSuccessView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // A type extra of true, which is also the default when the extra is absent, shows the
        // local page; false shows the upload page.
        boolean type = intent.getBooleanExtra("type",true);
        if (type) {
            m_ViewPager.setCurrentItem(0,true);
        } else {
            m_ViewPager.setCurrentItem(1,true);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Only the false case acts here, jumping to the upload page without animation; true leaves
        // the current page as it is.
        boolean type = getIntent().getBooleanExtra("type",true);
        if (!type) {
            m_ViewPager.setCurrentItem(1,false);
        }
        // A new task is built on every resume because an AsyncTask instance runs only once; the
        // flag is set before execute so the loop does not exit at once.
        m_task = new UpdateUITask();
        m_bUpdateUI = true;
        m_task.execute();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the refresh loop; the background thread sees the cleared flag after at most about
        // one second of sleep.
        m_bUpdateUI = false;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: at root/DCIM/Camera, back lists root/DCIM; at the root, or on the upload
            // page, back closes the screen with the reverse slide.
            if (index == 0 && !m_fileCurrentPath.getPath().equals(m_szRoot)) {
                m_fileCurrentPath = m_fileCurrentPath.getParentFile();
                UpdateFileList(m_fileCurrentPath);
                m_adapterLocal.notifyDataSetChanged();
                m_textCurrentPath.setText(m_fileCurrentPath.getPath());
            } else {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Rebuilds m_listFile in place for the given folder. Hidden entries are skipped, directories
     * sort before files, and the parent is inserted afterwards unless the folder is the root. A
     * null folder leaves the list empty; an unreadable folder, where listFiles returns null,
     * yields only the parent row.
     */
    private void UpdateFileList(File file) {
        if (m_listFile == null) {
            m_listFile = new ArrayList<File>();
        } else {
            m_listFile.clear();
        }
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.isHidden()) {
                        m_listFile.add(f);
                    }
                }
            }
            Collections.sort(m_listFile,m_comparator);
            if (!file.getPath().equals(m_szRoot)) {
                File parent = file.getParentFile();
                // The parent is inserted after sorting so it stays at index 0, where the adapter
                // and the click handler expect the go-back row.
                m_listFile.add(0, parent);
            }
        }
    }

    /**
     * Runs on the task's background thread once per loop pass. Because each pass sleeps 1000 ms,
     * the difference in done bytes is roughly bytes per second. Example: with done at 5000 and
     * last at 3000, speed becomes 2000 and last becomes 5000.
     */
    private void CalUploadSpeed() {
        for (GroupFileUploadSession session : m_listUploadSession) {
            session.m_nSpeed = session.m_nDoneLength - session.m_nLastDoneLength;
            session.m_nLastDoneLength = session.m_nDoneLength;
        }
    }

    /**
     * Directories come first, then case-insensitive name order: folder zeta sorts before file
     * alpha.txt, and a.txt sorts before B.txt.
     */
    private class MyFileComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs){
            if (lhs.isDirectory() && rhs.isFile()) {
                return -1;
            } else if (lhs.isFile() && rhs.isDirectory()) {
                return 1;
            }
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }

    }

    /**
     * Row 0 is drawn as a go-back row whenever the current folder is not the root, matching the
     * parent entry UpdateFileList put there.
     */
    private class MyFileAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup arg2) {
            final ViewHolder holder;
            // Child views are looked up only when a row is first inflated; recycled rows take the
            // cached holder from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
                holder.m_layoutfile = (RelativeLayout) convertView.findViewById(R.id.layout_file);
                holder.m_imageIcon = (ImageView) convertView.findViewById(R.id.image_icon);
                holder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
                holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
                holder.m_textSize = (TextView) convertView.findViewById(R.id.text_size);
                holder.m_textGoBack = (TextView) convertView.findViewById(R.id.text_goback);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File file;
            if (position == 0 && !m_fileCurrentPath.getPath().equals(m_szRoot)) {
                holder.m_imageIcon.setImageResource(R.mipmap.icon_small_folder);
                // The go-back row only hides the name, time and size block, so those views may
                // still hold a recycled row's text, but they stay invisible.
                holder.m_layoutfile.setVisibility(View.GONE);
                holder.m_textGoBack.setVisibility(View.VISIBLE);
            } else {
                file = m_listFile.get(position);
                holder.m_layoutfile.setVisibility(View.VISIBLE);
                holder.m_textGoBack.setVisibility(View.GONE);
                holder.m_textFilename.setText(file.getName());
                if (file.isDirectory()) {
                    holder.m_imageIcon.setImageResource(R.mipmap.icon_small_folder);
                    // The count comes from file.list(), so it includes hidden entries that the
                    // browser itself skips; null, meaning unreadable, shows 0.
                    String[] names = file.list();
                    holder.m_textSize.setText(String.format("共%d项", names == null ? 0 : names.length));
                } else {
                    holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(GroupFileLocalActivity.this,file.getName()));
                    holder.m_textSize.setText(CMTool.getFileSize(file.length()));
                }
                holder.m_textTime.setText(m_sdf.format(new Date(file.lastModified())));
            }
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout m_layoutfile;
            ImageView m_imageIcon;
            TextView m_textFilename;
            TextView m_textTime;
            TextView m_textSize;
            TextView m_textGoBack;
        }

    }

    /**
     * Background loop started in onResume. Each pass updates the speeds, posts a tick whose
     * onProgressUpdate redraws the upload list on the UI thread, then sleeps a second, and the
     * loop repeats until m_bUpdateUI is false.
     */
    private class UpdateUITask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            while (m_bUpdateUI) {
                CalUploadSpeed();
                publishProgress("");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interruption is only logged, and the loop keeps running while the flag is
                    // true.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... value) {
            m_adapterUpload.notifyDataSetChanged();
            super.onProgressUpdate(value);
        }

    }

    /**
     * Rows show live session fields and are redrawn by the one-second task and after each pause
     * toggle.
     */
    class FileUploadAdapter extends BaseAdapter {

        private FileUploadAdapter() {
        }

        @Override
        public int getCount() {
            return m_listUploadSession.size();
        }

        @Override
        public Object getItem(int position) {
            return m_listUploadSession.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_item_file_local, null);
                holder.m_image = (ImageView) convertView.findViewById(R.id.image_icon);
                holder.m_layoutAll = (RelativeLayout) convertView.findViewById(R.id.layout_all);
                holder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
                holder.m_textFinishSize = (TextView) convertView.findViewById(R.id.text_time);
                holder.m_textTotalSize = (TextView) convertView.findViewById(R.id.text_size);
                holder.m_textSpeed = (TextView) convertView.findViewById(R.id.text_speed);
                holder.m_progress = (ProgressBar) convertView.findViewById(R.id.progress_download);
                holder.m_btnPause = (Button) convertView.findViewById(R.id.btn_pause);

                holder.m_btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recycled views keep this listener, so the session is looked up by the
                        // row's current position.
                        GroupFileUploadSession session = m_listUploadSession.get(m_listUpload.getPositionForView(v));
                        // The button toggles state, and the redraw below swaps its label and the
                        // row icon.
                        if (session.IsPause()) {
                            session.Resume(m_ulGroupID);
                        } else {
                            session.Pause(m_ulGroupID);
                        }
                        m_adapterUpload.notifyDataSetChanged();
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupFileUploadSession session = m_listUploadSession.get(position);
            long totallength = session.m_ulFileLength;
            int finishlength = session.m_nDoneLength;
            if (session.IsPause()) {
                holder.m_image.setImageResource(R.mipmap.play_btn);
            } else {
                holder.m_image.setImageResource(R.mipmap.pause_btn);
            }
            holder.m_textFilename.setText(session.m_szFileName);
            holder.m_textTotalSize.setText("/" + CMTool.getFileSize(totallength));
            holder.m_textFinishSize.setText(CMTool.getFileSize(finishlength));
            // The percentage is computed in double and then truncated: 250 of 1000 bytes gives 25,
            // and 999 of 1000 gives 99.
            int progress = (int) ((double) finishlength / totallength * 100);
            holder.m_progress.setProgress(progress);
            holder.m_textSpeed.setText(CMTool.getFileSize(session.m_nSpeed) + "/s");
            // Shows 继续 (resume) while paused and 暂停 (pause) otherwise, matching the play or pause
            // icon chosen above.
            holder.m_btnPause.setText(session.IsPause() ? "继续" : "暂停");
            // Long press asks before cancelling; a tap offers cancelling from a list.
            holder.m_layoutAll.setOnLongClickListener(new LongClickCancelListener(GroupFileLocalActivity.this, position));
            holder.m_layoutAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at this bind; the listener is replaced on every
                    // bind, so it matches the session currently shown in the row.
                    setCancelFileName(m_listUploadSession.get(position).m_szFileName);
                    new AlertDialog.Builder(GroupFileLocalActivity.this)
                            .setItems(new String[]{"取消上传"}, new CancelUploadListener(GroupFileLocalActivity.this)).show();
                }
            });
            return convertView;
        }

        private class ViewHolder {
            RelativeLayout m_layoutAll;
            ImageView m_image;
            TextView m_textFilename;
            TextView m_textSpeed;
            TextView m_textTotalSize;
            TextView m_textFinishSize;
            ProgressBar m_progress;
            Button m_btnPause;
        }

    }
}
