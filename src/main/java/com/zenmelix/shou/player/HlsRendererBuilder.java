/*
 * Builds ExoPlayer renderers for an HLS stream in two steps. buildRenderers stores the player and
 * callback and starts one playlist load on the playback handler's looper. onManifest then hands
 * the parsed playlist to onPlaylistParsed, which wires one shared sample source into video, audio
 * and two metadata renderers. Every result or failure goes to the stored callback, so
 * buildRenderers must run before either manifest callback fires.
 */
package com.zenmelix.shou.player;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecUtil.DecoderQueryException;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Eia608Parser;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.ManifestFetcher.ManifestCallback;

import java.io.IOException;

/**
 * A {@link ExoMediaPlayer.RendererBuilder} for HLS.
 */
public class HlsRendererBuilder implements ManifestCallback, ExoMediaPlayer.RendererBuilder {

    private final String userAgent;
    private final String manifestUrl;
    private final String baseUrl;
    private ExoMediaPlayer.RendererBuilderCallback callback;
    private ExoMediaPlayer player;

    public HlsRendererBuilder(String userAgent, String baseUrl, String manifestUrl) {
        this.userAgent = userAgent;
        this.baseUrl = baseUrl;
        this.manifestUrl = manifestUrl;
    }

    /**
     * Joins the running Android release with a fixed library tag into a user-agent string.
     */
    public static String getUserAgent () {
        return "ShouExoPlayer (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.1.0";
    }

    @Override
    public void buildRenderers(ExoMediaPlayer player, ExoMediaPlayer.RendererBuilderCallback callback) {
        this.player = player;
        this.callback = callback;
        HlsPlaylistParser parser = new HlsPlaylistParser();
        ManifestFetcher<HlsPlaylist> playlistFetcher =
                new ManifestFetcher<>(parser, this.manifestUrl, this.baseUrl, this.userAgent);
        // singleLoad fetches the playlist once and calls onManifest or onManifestError on the
        // playback looper.
        playlistFetcher.singleLoad(player.getPlaybackHandler().getLooper(), this);
    }

    public void onPlaylistParsed(String contentId, HlsPlaylist playlist) {
        // The player's playback handler; renderer events and metadata are delivered on it.
        Handler playbackHandler = player.getPlaybackHandler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        UriDataSource dataSource = new UriDataSource(userAgent, bandwidthMeter);
        boolean adaptive;
        try {
            // Asks whether the device's H.264 decoder supports adaptive playback; the answer picks
            // the chunk source's mode below.
            adaptive = MediaCodecUtil.getDecoderInfo("video/avc", false).adaptive;
        } catch (DecoderQueryException e) {
            // A failed decoder query ends building early and is reported through the same error
            // path as a failed playlist load.
            callback.onRenderersError(e);
            return;
        }

        // The boolean becomes the integer mode argument: 1 when the decoder can adapt, 0
        // otherwise.
        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, baseUrl, playlist,
                bandwidthMeter, null, adaptive ? 1 : 0);

        // All four renderers below read from this single sample source.
        HlsSampleSource sampleSource =
                new HlsSampleSource(chunkSource, true, 4);
        // Video renderer events go to player, delivered on the playback handler.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                sampleSource, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, playbackHandler, player, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
        // Both metadata renderers hand parsed metadata to the player's listeners on the playback
        // looper.
        MetadataTrackRenderer id3Renderer = new MetadataTrackRenderer<>(
                sampleSource, new Id3Parser(), player.getId3MetadataListener(), playbackHandler.getLooper());
        MetadataTrackRenderer eia608Renderer = new MetadataTrackRenderer<>(
                sampleSource, new Eia608Parser(), player.getEia608MetadataListener(), playbackHandler.getLooper());

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[5];
        // Slots hold video, audio, EIA-608 and ID3 in that order, and the fifth slot stays null.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = eia608Renderer;
        renderers[3] = id3Renderer;
        callback.onRenderers(null, null, renderers);
    }

    @Override
    public void onManifest(String contentId, Object manifest) {
        // The cast relies on the fetcher having been built with HlsPlaylistParser, as
        // buildRenderers does.
        onPlaylistParsed(contentId, (HlsPlaylist) manifest);
    }

    @Override
    public void onManifestError(String contentId, IOException e) {
        // A failed playlist load or parse is passed to the callback as is, and no renderers are
        // built.
        callback.onRenderersError(e);
    }
}
