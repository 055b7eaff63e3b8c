/*
 * Dialog that shares one title and link to a chosen target, then closes. The three values come
 * from the arguments in onCreate. The buttons are hidden or shown in onCreateView, depending on
 * whether each app supports sharing. Every click hands title, url and imageUrl to the matching
 * ShareUtils call, or to the listener or system chooser for "more", then dismisses.
 */
package com.zenmelix.shou;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vec.util.ShareUtils;
import io.vec.util.UIUtils;

import tv.two33.android.R;

/**
 * Share targets for a title and a link: WeChat, WeChat Moments, Weibo, QQ, Qzone and "more". The
 * WeChat and Weibo targets show only when their app supports sharing. "More" goes to the listener
 * when one is set, otherwise to the system chooser with the same text Weibo gets.
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * These three fields are read from the arguments in onCreate.
     */
    private String title;
    private String url;
    private String imageUrl;
    /**
     * Not kept in the arguments, so a recreated dialog has none, and "more" opens the system
     * chooser.
     */
    private OnFragmentInteractionListener listener;

    /**
     * imageUrl may be null; ShareUtils then falls back to its default image.
     */
    public static ShareDialogFragment newInstance(String title, String url, String imageUrl) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("image_url", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnFragmentInteractionListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance always sets the arguments, so getArguments is non-null here.
        title = getArguments().getString("title");
        url = getArguments().getString("url");
        imageUrl = getArguments().getString("image_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.fragment_share_dialog_title);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.fragment_share_dialog, container, false);
        // One check covers both WeChat buttons, so they always show or hide together.
        int weixinVisibility = ShareUtils.isWeixinSupported(getActivity()) ? View.VISIBLE : View.GONE;
        int weiboVisibility = ShareUtils.isWeiboSupported(getActivity()) ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.share_weixin).setVisibility(weixinVisibility);
        view.findViewById(R.id.share_weixin_timeline).setVisibility(weixinVisibility);
        view.findViewById(R.id.share_weibo).setVisibility(weiboVisibility);

        view.findViewById(R.id.share_weixin).setOnClickListener(this);
        view.findViewById(R.id.share_weixin_timeline).setOnClickListener(this);
        view.findViewById(R.id.share_weibo).setOnClickListener(this);
        // The QQ, Qzone and more buttons are always visible.
        view.findViewById(R.id.share_qq).setOnClickListener(this);
        view.findViewById(R.id.share_qzone).setOnClickListener(this);
        view.findViewById(R.id.share_more).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_weixin:
                ShareUtils.shareToWeixin(getActivity(), title, url, imageUrl, false);
                break;
            case R.id.share_weixin_timeline:
                ShareUtils.shareToWeixin(getActivity(), title, url, imageUrl, true);
                break;
            case R.id.share_weibo:
                ShareUtils.shareToWeibo(getActivity(), title, url, imageUrl);
                break;
            case R.id.share_qq:
                ShareUtils.shareToQQ(getActivity(), title, url, imageUrl);
                break;
            case R.id.share_qzone:
                ShareUtils.shareToQzone(getActivity(), title, url, imageUrl);
                break;
            case R.id.share_more:
                if (listener != null) {
                    listener.onFragmentInteraction(title, url);
                } else {
                    // Shares plain text built from the title and the link.
                    UIUtils.share(getActivity(), "text/plain",
                            getString(R.string.activity_video_player_share, title, url));
                }
                break;
        }
        // Every click closes the dialog, whichever target was chosen.
        dismiss();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String title, String url);
    }
}
