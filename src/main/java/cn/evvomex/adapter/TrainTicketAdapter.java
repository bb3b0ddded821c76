/*
 * Fills list rows for training tickets, inflating a new row on each getView call to show title,
 * tuition, time, type, cover image and an audit state that decides which row controls are visible.
 * Rows with audit status "1" get a more button whose slide-in panel is added into that row and
 * kept in m_content, the one piece of state shared across rows. Any HidePopEntity posted on the
 * default EventBus closes that panel. The adapter posts one before opening a panel, on every
 * getView and on each panel tap, so an open panel is asked to close before anything else happens.
 * Bus registration starts in the constructor and then follows the list's data set observer.
 */
package cn.evvomex.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.homePage.training.MyTrainScanCodeActivity;
import cn.evvomex.activity.homePage.training.MyTrainingJoinSignRecord;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.model.HidePopEntity;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrainTicketAdapter extends BaseAdapter {
    private Context m_Context;
    private MyApplication m_application;
    private LayoutInflater m_listContainer;
    /**
     * Backing rows, held by reference rather than copied; getCount and getView read it directly,
     * so changes to it need notifyDataSetChanged to show.
     */
    private List<TrainingTicketEntity> m_listItems;
    private int m_itemViewResource;
    private RelativeLayout m_layout;

    /**
     * The most recently opened more panel, or null before showMore first runs; onEventMainThread
     * acts on it only while it still has a parent.
     */
    private View m_content;

    public TrainTicketAdapter(BaseActivity context, List<TrainingTicketEntity> data,
                              int resource) {
        m_Context = context;
        m_listContainer = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_listItems = data;
        m_application = (MyApplication) context.getApplication();
        m_itemViewResource = resource;
        // Subscribes as soon as the adapter exists, so hide events posted from getView and
        // showMore reach it even before a list registers an observer.
        EventBus.getDefault().register(this);
    }

    /**
     * The list registers and unregisters its observer as it shows the adapter and as its window comes
     * and goes, so the bus registration follows it and ends with the screen.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // The constructor has usually registered already, so this check keeps the same subscriber
        // from being registered twice when the list attaches again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Unregisters without a check, so once the list detaches no hide events arrive until an
        // observer is registered again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(HidePopEntity model) {
        // Before showMore has run there is nothing to hide, and a panel without a parent is left
        // alone.
        if (m_content != null && m_content.getParent() != null) {
            // An id of "-1" selects CMTool's fast hide; any other id takes the regular hideTools
            // path.
            if ("-1".equals(model.getId())) {
                CMTool.hideToolsFast(m_Context, m_content);
            } else
                CMTool.hideTools(m_Context, m_content);
        }
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return m_listItems.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // getView looks entities up in m_listItems by position itself, so it never goes through
        // this method.
        return null;
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated every time, so each row's click
        // listeners and reason toggle state belong to that row alone and never carry over to a
        // recycled view.
        convertView = LayoutInflater.from(m_Context).inflate(m_itemViewResource, null);
        final TrainingTicketEntity imsTrainingTicket = m_listItems.get(position);
        ImageView m_imageHedar = (ImageView) convertView.findViewById(R.id.image_meeting);
        TextView m_textMeetingTitle = (TextView) convertView.findViewById(R.id.text_meeting_title);
        TextView m_textPrice = (TextView) convertView.findViewById(R.id.text_price);
        TextView m_textTime = (TextView) convertView.findViewById(R.id.text_time);
        TextView m_textTicket = (TextView) convertView.findViewById(R.id.text_state);
        final LinearLayout m_layoutReason = (LinearLayout) convertView.findViewById(R.id.layout_reason);
        m_layout = (RelativeLayout) convertView.findViewById(R.id.layout);
        TextView m_textReason = (TextView) convertView.findViewById(R.id.text_reason);
        final ImageView m_imageIndex = (ImageView) convertView.findViewById(R.id.image_index);
        LinearLayout m_layoutState = (LinearLayout) convertView.findViewById(R.id.layout_state);
        TextView m_textType = (TextView) convertView.findViewById(R.id.text_type);
        final ImageView m_imageMore = (ImageView) convertView.findViewById(R.id.image_more);
        m_textMeetingTitle.setText(imsTrainingTicket.m_szTitle);
        // m_szTuition must parse as a float: "12.5" shows "12.5金币", while "0" or any negative
        // value shows "免费".
        if (Float.parseFloat(imsTrainingTicket.m_szTuition) > 0) {
            m_textPrice.setText(imsTrainingTicket.m_szTuition + "金币");
        } else
            m_textPrice.setText("免费");

        m_textTime.setText(CMTool.getAllTime(imsTrainingTicket.m_ulTime));
        m_textType.setText(imsTrainingTicket.m_szTrainingType);
        // A null or empty audit opinion falls back to a placeholder reason.
        if (imsTrainingTicket.m_szAuditOpinion == null || imsTrainingTicket.m_szAuditOpinion.equals(""))
            m_textReason.setText("暂无原因");
        else m_textReason.setText(imsTrainingTicket.m_szAuditOpinion);
        ImageLoaderUtil.defaultImage(m_imageHedar, imsTrainingTicket.m_szImage);

        // m_szAuditStatus must be non-null. "0" (in review) hides reason, arrow and more button;
        // "1" (approved) shows only the more button; "2" (rejected) shows the collapsed arrow so
        // the reason can be expanded; any other value keeps the layout's own visibilities.
        if (imsTrainingTicket.m_szAuditStatus.equals("0")) {
            m_textTicket.setText("审核中");
            m_textTicket.setTextColor(Color.parseColor("#30A9CF"));
            m_layoutReason.setVisibility(View.GONE);

            m_imageIndex.setVisibility(View.GONE);
            m_imageMore.setVisibility(View.GONE);
        } else if (imsTrainingTicket.m_szAuditStatus.equals("1")) {
            m_textTicket.setText("审核成功");
            m_textTicket.setTextColor(Color.parseColor("#4DA93D"));
            m_layoutReason.setVisibility(View.GONE);
            m_imageIndex.setVisibility(View.GONE);
            m_imageMore.setVisibility(View.VISIBLE);
        } else if (imsTrainingTicket.m_szAuditStatus.equals("2")) {
            m_textTicket.setText("审核失败");
            m_textTicket.setTextColor(Color.parseColor("#ffe94643"));
            m_layoutReason.setVisibility(View.GONE);
            m_imageIndex.setVisibility(View.VISIBLE);
            m_imageIndex.setImageResource(R.mipmap.coin_bottom);
            m_imageMore.setVisibility(View.GONE);
        }
        // Only status "2" changes anything on tap; for "0" and "1" the click just re-applies the
        // hidden state set above.
        m_layoutState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imsTrainingTicket.m_szAuditStatus.equals("0")) {
                    m_layoutReason.setVisibility(View.GONE);
                    m_imageIndex.setVisibility(View.GONE);
                } else if (imsTrainingTicket.m_szAuditStatus.equals("1")) {
                    m_layoutReason.setVisibility(View.GONE);
                    m_imageIndex.setVisibility(View.GONE);
                } else if (imsTrainingTicket.m_szAuditStatus.equals("2")) {
                    // Each row toggles its own failure reason.
                    if (m_layoutReason.getVisibility() == View.VISIBLE) {
                        m_layoutReason.setVisibility(View.GONE);
                        m_imageIndex.setVisibility(View.VISIBLE);
                        m_imageIndex.setImageResource(R.mipmap.coin_bottom);
                    } else {
                        // Expanding shows the reason and flips the arrow to coin_top; collapsing
                        // restores coin_bottom, matching how the row was built.
                        m_layoutReason.setVisibility(View.VISIBLE);
                        m_imageIndex.setVisibility(View.VISIBLE);
                        m_imageIndex.setImageResource(R.mipmap.coin_top);
                    }
                }
            }
        });
        // Building any row asks an open more panel to close, so scrolling or refreshing the list
        // closes it.
        EventBus.getDefault().post(new HidePopEntity());
        // convertView was reassigned above, so the listener needs this final copy to capture the
        // row.
        final View finalConvertView = convertView;
        m_imageMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore(finalConvertView, imsTrainingTicket, position);
            }
        });
        return convertView;
    }

    private void showMore(View convertView, final TrainingTicketEntity result, final int position) {
        // With the default posting mode the subscriber runs on this thread before post returns,
        // while m_content still points at the old panel, so the old one is hidden; reassigning
        // first would aim the hide at the new panel, which has no parent yet, and the old panel
        // would stay.
        EventBus.getDefault().post(new HidePopEntity());
        m_content = m_listContainer.inflate(R.layout.list_item_train_more, null);
        // Width is the screen width less 90dp converted by CMTool.Dp2Px; for example, if that
        // conversion gives 270px on a 1080px screen, the panel is 810px wide, and it fills the
        // row's height.
        m_content.setLayoutParams(new ViewGroup.LayoutParams(CMTool.getScreenWidth(m_Context) - CMTool.Dp2Px(m_Context, 90), ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) convertView).addView(m_content);
        // The panel was just added as the last child of the row root, which must therefore be a
        // ViewGroup, and CMTool brings it into view.
        CMTool.showTools(m_Context, m_content);
        LinearLayout layoutNone = ViewHolder.get(m_content, R.id.layout_none);
        TextView textSign = ViewHolder.get(m_content, R.id.text_contact);
        TextView textRecord = ViewHolder.get(m_content, R.id.text_collect);
        // Tapping the empty area only dismisses the panel.
        layoutNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new HidePopEntity());
            }
        });
        // Both actions close the panel first, pass the row's entity under "entity" and start the
        // screen through jumpActivity; the cast holds because m_Context is set only from the
        // constructor's BaseActivity.
        textSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new HidePopEntity());
                Intent intent = new Intent(m_Context, MyTrainScanCodeActivity.class);
                intent.putExtra("entity", result);
                ((BaseActivity) m_Context).jumpActivity(intent);
            }
        });
        textRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new HidePopEntity());
                Intent intent = new Intent(m_Context, MyTrainingJoinSignRecord.class);
                intent.putExtra("entity", result);
                ((BaseActivity) m_Context).jumpActivity(intent);
            }
        });
    }
}
