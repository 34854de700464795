// Stand-in for RongCloud IM (message.ImageMessage): an image message (thumbnail, local copy, remote copy).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
    private final Uri thumUri;
    private final Uri localUri;
    private final Uri remoteUri;

    public ImageMessage(Uri thumUri, Uri localUri, Uri remoteUri) {
        this.thumUri = thumUri;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }
}
