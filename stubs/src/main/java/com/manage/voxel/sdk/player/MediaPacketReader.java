// STAND-IN for the session stream reader (a streaming service over TCP/WebSocket or RTP).
package com.manage.voxel.sdk.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.manage.voxel.sdk.info.SessionConfig;

/**
 * STAND-IN for the session stream reader (a streaming service over TCP/WebSocket or RTP). There is
 * no stream service: connecting reports at once that the stream has ended (onDisconnect), and no
 * packet ever arrives.
 */
public class MediaPacketReader {

    public enum MediaType {
        VIDEO_TCP,
        MEDIA_RTP
    }

    public interface PacketReaderListener {
        void onRenderReady();

        void onPacketReceived(byte[] packetBytes);

        void onDisconnect();

        void onConnectionError();
    }

    private PacketReaderListener mListener;
    private boolean mReading;

    public MediaPacketReader(String host, int port, String token, String syncKey, MediaType mediaType,
                             SessionConfig.ProtocolInfo protocolInfo, Activity activity) {
    }

    public void setTcpPacketListener(PacketReaderListener listener) {
        mListener = listener;
    }

    public void setRtpVideoListener(PacketReaderListener listener) {
        mListener = listener;
    }

    public void setUdpAudioListener(UdpAudioPlayer audioPlayer) {
    }

    public void setVideoSize(int width, int height) {
    }

    public void connectAndReadPackets() {
        mReading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mReading && mListener != null) {
                    mReading = false;
                    mListener.onDisconnect();
                }
            }
        });
    }

    public void stopReading() {
        mReading = false;
    }
}
