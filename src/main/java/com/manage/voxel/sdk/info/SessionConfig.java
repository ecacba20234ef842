package com.manage.voxel.sdk.info;

/**
 * Where a streamed session is served and how big its video is, plus how it is streamed.
 */
public class SessionConfig {

    public enum VideoCodec {
        JS,
        H264
    }

    public enum VideoTransport {
        WEBSOCKET,
        RTP
    }

    /**
     * How the session is streamed: the video codec (JS means the page draws it), the transport, and
     * whether audio is sent.
     */
    public static class ProtocolInfo {
        private final VideoCodec videoCodec;
        private final VideoTransport videoTransport;
        private final boolean audioEnabled;

        public ProtocolInfo(VideoCodec videoCodec, VideoTransport videoTransport, boolean audioEnabled) {
            this.videoCodec = videoCodec;
            this.videoTransport = videoTransport;
            this.audioEnabled = audioEnabled;
        }

        public VideoCodec getVideoCodec() {
            return videoCodec;
        }

        public VideoTransport getVideoTransport() {
            return videoTransport;
        }

        public boolean getAudioEnabled() {
            return audioEnabled;
        }
    }

    private final String host;
    private final int port;
    private final String token;
    private final String syncKey;
    private final int width;
    private final int height;

    public SessionConfig(String host, int port, String token, String syncKey, int width, int height) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.syncKey = syncKey;
        this.width = width;
        this.height = height;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
