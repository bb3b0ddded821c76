/*
 * Builds one gallery page: create stores the image address in the fragment arguments, and
 * onCreateView reads it back and loads it into a center-cropped ImageView.
 */
package cn.evvomex.view.circlepager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvomex.utils.imageutil.ImageLoaderUtil;

/**
 * 画廊的一页: 显示项目图片(szId 为项目编号)
 */
public class ItemFragment extends Fragment {

    public static Fragment create(String szImage, String szId) {
        ItemFragment fragment = new ItemFragment();
        // Arguments are used rather than fields so the address survives the system recreating the
        // fragment.
        Bundle bundle = new Bundle();
        bundle.putString("image", szImage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoaderUtil.defaultImage(imageView, getArguments().getString("image"));
        return imageView;
    }
}
