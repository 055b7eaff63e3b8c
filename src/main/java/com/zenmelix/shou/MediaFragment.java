/*
 * Lists the saved recordings in a grid and lets the user open or delete them. Each onResume
 * rescans the directory on an io thread through loadRecordings and hands the result to fetchList.
 * getView fills each cell and passes the thumbnail to one background thread. Each ImageView's tag
 * holds the path it should show, so late results land only on the right cell. Deleting removes the
 * file, its media store row and the list entry, without a rescan. The thumbnail executor is shut
 * down in onDestroy, and no work is queued after that.
 */
package com.zenmelix.shou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseListFragment;

import io.vec.util.IOUtils;
import io.vec.util.TimeAgo;
import io.vec.util.ToastUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import tv.two33.android.R;

/**
 * Lists the recordings in Settings.getRecordingDir, newest first, in a grid of the given column
 * count. A tap opens the message screen (open, share); a long press deletes the file.
 */
public class MediaFragment extends BaseListFragment<File> implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * The extensions ScreenWorkerService gives its recordings.
     */
    private static final List<String> EXTENSIONS = Arrays.asList(".ts", ".mkv", ".mp4", ".mov", ".flv", ".avi");

    /**
     * Used when the fragment has no arguments, or no "column_count" in them.
     */
    private int columnCount = 1;
    /**
     * Created in onCreate; turns each file's modified time into the relative time on its cell.
     */
    private TimeAgo timeAgo;
    /**
     * Decodes thumbnails off the main thread; nothing is queued once it is shut down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The column count goes into the arguments, so the framework restores it when the fragment is
     * recreated.
     */
    public static MediaFragment newInstance(int columnCount) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Files only: the hidden ".httpd" folder of the browser mirror lives in the same directory.
     */
    static List<File> loadRecordings(String dir) {
        File[] files = new File(dir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The name is lowercased with Locale.US, so "CLIP.MP4" matches ".mp4" whatever the
                // device language.
                String name = file.getName().toLowerCase(Locale.US);
                int dot = name.lastIndexOf('.');
                // The extension starts at the last dot: "a.b.mkv" gives ".mkv". dot > 0 rejects
                // names such as ".mp4" that are only an extension.
                return file.isFile() && !file.isHidden() && dot > 0 && EXTENSIONS.contains(name.substring(dot));
            }
        });
        List<File> recordings = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable. That case yields an
        // empty list.
        if (files != null) {
            recordings.addAll(Arrays.asList(files));
        }
        Collections.sort(recordings, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Compares right against left, so the larger modified time comes first. A file at
                // 2000 sorts before one at 1000.
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        return recordings;
    }

    private void loadThumbnail(final ImageView imageView, final String path) {
        // Returns early when the view already carries this path, so rebinding the same cell does
        // not decode the file again.
        if (executor.isShutdown() || path.equals(imageView.getTag())) return;
        // Clears the image first, so a recycled cell does not show the previous file's thumbnail
        // while the new one decodes.
        imageView.setImageDrawable(null);
        imageView.setTag(path);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // A file that cannot be decoded gives null. The cell then keeps its blank image.
                final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                // The row may show another file by now.
                if (bitmap != null && isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the cell may have been
                            // rebound between posting and running.
                            if (path.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count", 1);
        }
        timeAgo = new TimeAgo(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((GridView) mListView).setNumColumns(columnCount);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        setEmptyText(R.string.fragment_media_empty);
    }

    /**
     * Reloaded on every resume, so a recording made meanwhile shows up.
     */
    @Override
    public void onResume() {
        super.onResume();
        final String dir = Settings.getRecordingDir(getActivity());
        fetchList(Observable.create(new Observable.OnSubscribe<List<File>>() {
            @Override
            public void call(Subscriber<? super List<File>> subscriber) {
                subscriber.onNext(loadRecordings(dir));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running decode and drops queued ones. Later calls to
        // loadThumbnail return at once.
        executor.shutdownNow();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_media_item, parent, false);
        }
        ImageView thumbnail = findAdapterViewById(convertView, R.id.media_thumbnail);
        TextView name = findAdapterViewById(convertView, R.id.media_name);
        TextView info = findAdapterViewById(convertView, R.id.media_info);

        File file = getItem(position);
        name.setText(file.getName());
        // Shows the file size and how long ago the file was last modified.
        info.setText(getString(R.string.fragment_media_info, IOUtils.formatFileSize(file.length()),
                timeAgo.getTimeAgo(file.lastModified())));
        // The absolute path is the tag key that loadThumbnail compares against.
        loadThumbnail(thumbnail, file.getAbsolutePath());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = getItem(position);
        ToastUtils.startMessageActivity(getActivity(), 0, false, file.getName(), Uri.fromFile(file), "video/*");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final File file = getItem(position);
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.fragment_media_delete_confirm, file.getName()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.alert_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecording(file);
                    }
                })
                .show();
        // Returning true consumes the long press, so a tap is not handled as well.
        return true;
    }

    /**
     * ScreenWorkerService scanned the file into the media store when it saved it, so its row
     * there goes too.
     */
    final void deleteRecording(File file) {
        // Cleanup also runs when the file was already gone. When delete fails and the file still
        // exists, nothing changes.
        if (file.delete() || !file.exists()) {
            // The media store row is matched on its DATA column, which must equal the file's
            // absolute path.
            getActivity().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
            remove(file);
            notifyDataSetChanged();
            // Shows the empty view once the last recording is deleted.
            if (getCount() == 0) {
                setEmptyViewShow();
            }
        }
    }
}
